public final class GameScreen extends AudioEngine implements GameSettings {
    private static boolean dialogOpen;
    private static boolean paused2;
    private static Animator menuCursor;
    private static int baseX;
    private static int baseY;
    private static int frameCounter;
    public static Character playerSprite;
    public static Character bossSprite;
    private static Animator cursorMarker;
    private static int[] chunkIds;
    private static int[][] chunkSlots;
    private static boolean isResume;
    private static ScreenEffects effectManager;
    private static byte[] rawData;
    private static int[] entryValues;
    private static byte[] entryTypes;
    private static byte[] entrySubtypes;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryWidths;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Actor[] entries;
    private static Actor[] entryHandlers;
    private static int cameraX;
    private static int cameraY;
    private static int moveX;
    private static int moveY;
    private static int dialogState;
    private static String dialogText;
    private static int dialogW;
    private static Animator activeSprite;
    private static int lockState;
    private static int cursorOffsetX;
    private static int boxX;
    private static int tooltipX;
    private static int tooltipTimer;
    private static int tooltipY;

    // Advances script track "index" by one tick: runs its commands once the
    // scheduled tick is reached, otherwise steps the running interpolation.
    private static boolean stepScript(int index) {
        // A track whose cursor is -1 has run past its last command block; it reports finished
        // without touching its tick counter.
        if (entryY[index] == -1) {
            return true;
        }
        // The tick counter is bumped before the compare, so a block scheduled for tick N fires on
        // the Nth call after the counter was zeroed.
        entryValues[index]++;
        // Every block starts with a little-endian 16-bit tick; read as a short, so values above
        // 32767 come out negative and can never equal the counter.
        short targetTick =
            (short) (
                (rawData[entryY[index] + 1] & 255) << 8
                | rawData[entryY[index]] & 255
            );
        // Only an exact match fires the block. If the counter has already passed the scheduled
        // tick, the block is never run and the track only keeps interpolating.
        if (entryValues[index] == targetTick) {
            int pos = entryY[index] + 2;
            // Layout after the tick: one unsigned count byte, then that many commands, each an
            // opcode byte followed by its operands. Every case must advance pos by exactly its
            // operand size, or all later commands and the next block are misread.
            int commandCount = rawData[pos++] & 255;

            for (int n = 0; n < commandCount; n++) {
                switch (rawData[pos++] & 255) {
                    case 11: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Signed 16-bit values are scaled to fixed point by magnitude and the sign
                        // is put back afterwards, so toFixed only ever sees a non-negative
                        // argument. For example, -5 becomes -1 * toFixed(5).
                        moveX =
                            (first < 0 ? -1 : 1)
                            * toFixed(Math.abs(first));
                        moveY =
                            (second < 0 ? -1 : 1)
                            * toFixed(Math.abs(second));
                        break;
                    }

                    case 12: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Same as opcode 11, but the coordinates are taken relative to the centre
                        // of the base area. With baseX 240 and a raw value of 100, offsetX is 100
                        // - 120 = -20.
                        int offsetX =
                            first - baseX / 2;
                        int offsetY =
                            second - baseY / 2;
                        moveX =
                            (offsetX < 0 ? -1 : 1)
                            * toFixed(Math.abs(offsetX));
                        moveY =
                            (offsetY < 0 ? -1 : 1)
                            * toFixed(Math.abs(offsetY));
                        break;
                    }

                    // The one-byte operand is skipped without being used.
                    case 13:
                        pos++;
                        break;

                    case 14:
                        // The camera goal is taken from the player's facing value. It then
                        // overwrites the move target directly, so the change happens at once with
                        // no easing.
                        computeCameraTarget(((Actor) playerSprite).extra);
                        moveX = cameraX;
                        moveY = cameraY;
                        break;

                    case 21: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Entry moves are skipped while the entry is missing or canBePushed
                        // reports true, but the operands are still consumed so that parsing stays
                        // aligned.
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            entries[index]
                                .moveTo(
                                    (first < 0 ? -1 : 1)
                                    * toFixed(Math.abs(first)),
                                    (second < 0 ? -1 : 1)
                                    * toFixed(Math.abs(second))
                                );
                        }
                        break;
                    }

                    case 22: {
                        // Unlike the other 16-bit operands, this one is read unsigned, giving a
                        // range of 0 to 65535.
                        int value =
                            (rawData[pos + 1] & 255) << 8 | rawData[pos] & 255;
                        pos += 2;
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            entries[index].place(value, -1);
                        }
                        break;
                    }

                    case 23: {
                        // Flag words are four bytes, little-endian. Bit 23 (8388608) is treated as
                        // a "dead" marker rather than as an ordinary flag.
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if (entries[index] != null) {
                            // Here the dead bit is set in addition to passing the whole word to
                            // addFlags, bit 23 included. Opcodes 43 and 44 behave differently.
                            if ((flags & 8388608) != 0) {
                                entries[index].dead = true;
                            }

                            entries[index].addFlags(flags);
                        }
                        break;
                    }

                    case 24: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if (entries[index] != null) {
                            if ((flags & 8388608) != 0) {
                                entries[index].dead = false;
                            }

                            entries[index].clearFlags(flags);
                        }
                        break;
                    }

                    // Opcode 31 carries two 16-bit operands and opcode 32 carries one. Both are
                    // skipped only to keep the stream aligned.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;

                    case 32:
                        pos += 2;
                        break;

                    case 34: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Unused trailing arguments of triggerAction and triggerEvent are padded
                        // with -1.
                        triggerAction(first, second, -1, -1);
                        break;
                    }

                    case 35: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerAction(first, second, third, -1);
                        break;
                    }

                    case 36: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short fourth =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerAction(
                            first,
                            second,
                            third,
                            fourth
                        );
                        break;
                    }

                    case 37: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(first, -1, -1, -1, -1);
                        break;
                    }

                    case 38: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(first, second, -1, -1, -1);
                        break;
                    }

                    case 39: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(first, second, third, -1, -1);
                        break;
                    }

                    case 41: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Handler opcodes 41 to 44 dereference entryHandlers[index] with no null
                        // check, so any track that uses them needs a handler in that slot.
                        entryHandlers[index]
                            .moveTo(
                                (first < 0 ? -1 : 1)
                                * toFixed(Math.abs(first)),
                                (second < 0 ? -1 : 1)
                                * toFixed(Math.abs(second))
                            );
                        break;
                    }

                    case 42: {
                        // Unlike opcode 22, this placement value is a single unsigned byte.
                        int value = rawData[pos++] & 255;
                        entryHandlers[index].place(value, -1);
                        break;
                    }

                    case 43: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        // For handlers, the dead bit and the flags are either-or. A word with bit
                        // 23 only sets dead and never reaches addFlags; opcode 44 behaves the same
                        // way with clearFlags.
                        if ((flags & 8388608) != 0) {
                            entryHandlers[index].dead = true;
                        } else {
                            entryHandlers[index].addFlags(flags);
                        }
                        break;
                    }

                    case 44: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if ((flags & 8388608) != 0) {
                            entryHandlers[index].dead = false;
                        } else {
                            entryHandlers[index].clearFlags(flags);
                        }
                        break;
                    }

                    case 50: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Opcodes 50 to 80 forward their operands to fixed event codes. Keep each
                        // opcode paired with its event code, and keep the operand count equal to
                        // the number of bytes read.
                        triggerEvent(100, first, second, -1, -1);
                        break;
                    }

                    case 62: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(113, first, -1, -1, -1);
                        break;
                    }

                    case 63: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short fourth =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(first, second, third, fourth, -1);
                        break;
                    }

                    case 65: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(117, first, -1, -1, -1);
                        break;
                    }

                    case 68: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(122, first, second, -1, -1);
                        break;
                    }

                    case 73: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(130, first, second, -1, -1);
                        break;
                    }

                    case 75: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(132, first, second, -1, -1);
                        break;
                    }

                    case 76: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(133, first, second, -1, -1);
                        break;
                    }

                    case 77: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(134, first, second, -1, -1);
                        break;
                    }

                    case 78: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(135, first, second, third, -1);
                        break;
                    }

                    case 79: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(136, first, second, -1, -1);
                        break;
                    }

                    case 80: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        triggerEvent(138, first, second, -1, -1);
                        break;
                    }

                    case 87: {
                        // Only mode 0 does anything. Any other mode byte is consumed and ignored.
                        byte mode = rawData[pos++];
                        if (mode == 0) {
                            Transition.start(0, 100, 1, 4);
                            queueEffect(5, 10);
                        }
                        break;
                    }

                    case 88: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        scrollTo(
                            (first < 0 ? -1 : 1)
                            * toFixed(Math.abs(first)),
                            (second < 0 ? -1 : 1)
                            * toFixed(Math.abs(second))
                        );
                        break;
                    }

                    case 89: {
                        // This dialog record has a fixed layout: three skipped shorts, a text id,
                        // one skipped byte, a style byte, a speaker byte, a speaker argument, one
                        // skipped byte, a tooltip flag byte, an actor id, and a side byte. That
                        // comes to 17 bytes, all of which must be consumed.
                        pos += 2;
                        pos += 2;
                        pos += 2;
                        short textId =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        pos++;
                        byte style = rawData[pos++];
                        // The dialog is opened before the tooltip check below, so that check reads
                        // dialogState and dialogText as they stand after showDialog and
                        // setDialogSpeaker have run.
                        showDialog(-1, textId, -1, 210, -1, style, 33);
                        setDialogOption(-1);
                        byte speaker = rawData[pos++];
                        short speakerArg =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        pos++;
                        setDialogSpeaker(speaker, speakerArg, true);
                        // The flag byte is always consumed. The tooltip timer restarts only when
                        // the flag is 1 and the dialog state is not 1 with text present.
                        if (rawData[pos++] == 1) {
                            if (dialogState != 1 && dialogText != null) {
                                tooltipTimer = 30;
                                tooltipX = 0;
                                tooltipY = 0;
                            }
                        }
                        short actorId =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        byte side = rawData[pos++];
                        Actor actor;
                        // An actor id of zero or less means no portrait. In that case activeSprite
                        // and the layout are left unchanged.
                        if ((actor = actorId <= 0 ? null : Actor.byId(actorId)) != null) {
                            Animator sprite = actor.sprite;
                            // For these two frame states, and for type 6, the shared cursorMarker
                            // animator stands in for the actor's own sprite, so the portrait is
                            // drawn from the marker.
                            if (actor.frameState == 2 && actor.frameId == 0
                                || actor.frameState == 0 && actor.frameId == 7) {
                                cursorMarker.setAnimation(Actor.isVariant(actor) ? 3 : 2, -1);
                                sprite = cursorMarker;
                            } else if (actor.type == 6) {
                                cursorMarker.setAnimation(6, -1);
                                sprite = cursorMarker;
                            }
                            activeSprite = sprite;
                            lockState = side;
                            if (activeSprite != null) {
                                // bit 0 mirrors the portrait depending on its side
                                if (lockState == 0) {
                                    activeSprite.flags &= ~1;
                                } else {
                                    activeSprite.flags |= 1;
                                }
                                // Side 0 puts the cursor at x 16 and the box at x 32. For any
                                // other side the cursor sits 16 pixels inside the right edge of
                                // the dialog, and boxX keeps its earlier value.
                                cursorOffsetX = dialogW - 16;
                                if (lockState == 0) {
                                    cursorOffsetX = 16;
                                    boxX = 32;
                                }
                                updateLayout();
                            }
                        }
                        break;
                    }

                    case 90:
                        triggerEvent(175, -1, -1, -1, -1);
                        break;

                    case 91: {
                        byte mode = rawData[pos++];
                        // Any positive mode byte selects mode 1. Zero and negative values select
                        // mode 0.
                        if (mode > 0) {
                            Character.setMode(1);
                        } else {
                            Character.setMode(0);
                        }
                        // bossSprite is placed on the mode's frame every time, so this opcode
                        // needs bossSprite to be non-null.
                        bossSprite
                            .place(Character.modeFrame(2), -1);
                        break;
                    }

                    case 100: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        byte second = rawData[pos++];
                        // Opcodes 100 and 101 use entries[index] with no null check, unlike
                        // opcodes 21 to 24.
                        entries[index].setAction(first, second, true);
                        break;
                    }

                    case 101: {
                        byte depth = rawData[pos++];
                        ((Actor) entries[index]).depth = depth + 10;
                        break;
                    }

                    case 102: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // The operand is consumed even when a resume suppresses the event, which
                        // keeps later commands aligned.
                        if (!isResume) {
                            triggerEvent(169, first, -1, -1, -1);
                        }
                        break;
                    }

                    case 103:
                        setScriptFlag(
                            (rawData[pos++])
                            > 0);
                        break;

                    case 104: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(172, first, -1, -1, -1);
                        break;
                    }

                    case 105: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(173, first, -1, -1, -1);
                        break;
                    }

                    case 106: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        triggerEvent(174, first, -1, -1, -1);
                        break;
                    }

                    // An unknown opcode consumes no operands. Any operand bytes it has will then
                    // be read as the next opcode.
                    default:
                        break;
                }
            }

            // The old steps are cleared first, so a following block that matches no interpolation
            // case leaves the target standing still.
            deltaX[index] = 0;
            deltaY[index] = 0;
            // entryX remembers where the block that just ran began.
            entryX[index] =
                entryY[index];
            // entryWidths[index] is the end offset of this track. Reaching it marks the track
            // finished, and the next call returns true.
            if (pos >= entryWidths[index]) {
                entryY[index] = -1;
            } else {
                entryY[index] = pos;
                int currentTick = entryValues[index];
                // Looking ahead: pos+2 holds the next block's command count and pos+3 its first
                // opcode. Only that first command is examined to decide whether to interpolate.
                short nextTick =
                    (short) (
                        (rawData[pos + 1] & 255) << 8
                        | rawData[pos] & 255
                    );
                // the next command block's first command gives the target to interpolate towards
                switch (entryTypes[index]) {
                    case 1:
                        if (rawData[pos + 3] == 11) {
                            int targetX =
                                ((short) (
                                    (rawData[pos + 4 + 1] & 255) << 8
                                    | rawData[pos + 4] & 255
                                )
                                < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(
                                            (short) (
                                                (rawData[
                                                            pos + 4 + 1
                                                        ]
                                                    & 255)
                                                << 8
                                                | rawData[pos + 4]
                                                & 255
                                            )
                                        )
                                );
                            int targetY =
                                ((short) (
                                    (rawData[pos + 6 + 1] & 255) << 8
                                    | rawData[pos + 6] & 255
                                )
                                < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(
                                            (short) (
                                                (rawData[
                                                            pos + 6 + 1
                                                        ]
                                                    & 255)
                                                << 8
                                                | rawData[pos + 6]
                                                & 255
                                            )
                                        )
                                );
                            // The per-tick step is the remaining distance divided by the number of
                            // ticks until the next block. For example, moving 40 units over 8
                            // ticks gives a step of 5 in fixed point. Equal ticks would divide by
                            // a fixed-point zero.
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        } else if (rawData[pos + 3] == 12) {
                            // This mirrors opcode 12: the target is centre-relative, and the sign
                            // is split off before toFixed.
                            int targetX =
                                ((short) (
                                        ((rawData[pos + 4 + 1]) & 255) << 8
                                        | rawData[pos + 4]
                                        & 255
                                    )
                                    - baseX / 2
                                    < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(((short) (
                                                    ((rawData[pos + 4 + 1]) & 255) << 8
                                                    | ((rawData[pos + 4]) & 255)))
                                            - baseX / 2));
                            int targetY =
                                (((short) (
                                            ((rawData[pos + 6 + 1]) & 255) << 8
                                            | ((rawData[pos + 6] & 255)))
                                        - baseY / 2
                                        < 0
                                        ? -1
                                        : 1) * toFixed(Math.abs(
                                                (((short) (
                                                            ((rawData[
                                                                        pos + 6 + 1
                                                                    ])
                                                                & 255)
                                                            << 8
                                                            | ((rawData[pos + 6])
                                                            & 255)))
                                                    - baseY / 2))));
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        } else if (rawData[pos + 3] == 14) {
                            // Note the side effect: this lookahead calls computeCameraTarget and
                            // overwrites cameraX and cameraY one block early.
                            computeCameraTarget(
                                ((Actor) playerSprite).extra
                            );
                            int targetX = cameraX;
                            int targetY = cameraY;
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        }
                        break;

                    case 2:
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            if (rawData[pos + 3] == 21) {
                                int targetX =
                                    ((short) (
                                        (rawData[pos + 4 + 1] & 255) << 8
                                        | rawData[pos + 4] & 255
                                    )
                                    < 0
                                        ? -1
                                        : 1)
                                    * toFixed(Math.abs(
                                                (short) (
                                                    (rawData[
                                                                pos + 4 + 1
                                                            ]
                                                        & 255)
                                                    << 8
                                                    | rawData[pos + 4]
                                                    & 255
                                                )
                                            )
                                    );
                                int targetY =
                                    ((short) (
                                        (rawData[pos + 6 + 1] & 255) << 8
                                        | rawData[pos + 6] & 255
                                    )
                                    < 0
                                        ? -1
                                        : 1)
                                    * toFixed(Math.abs(
                                                (short) (
                                                    (rawData[
                                                                pos + 6 + 1
                                                            ]
                                                        & 255)
                                                    << 8
                                                    | rawData[pos + 6]
                                                    & 255
                                                )
                                            )
                                    );
                                // Entry motion interpolates from the entry's current position
                                // rather than from a stored target, so drift left over from
                                // earlier ticks is absorbed.
                                deltaX[index] =
                                    divFixed(
                                        subFixed(
                                            targetX,
                                            ((Actor) entries[index])
                                                .x
                                        ),
                                        (nextTick - currentTick < 0 ? -1 : 1)
                                        * toFixed(Math.abs(nextTick - currentTick))
                                    );
                                deltaY[index] =
                                    divFixed(
                                        subFixed(
                                            targetY,
                                            ((Actor) entries[index])
                                                .y
                                        ),
                                        (nextTick - currentTick < 0 ? -1 : 1)
                                        * toFixed(Math.abs(nextTick - currentTick))
                                    );
                                // A character also turns to face its target. Types 5 and 6 facing
                                // directions 5 to 10 switch to animation 5; everything else keeps
                                // its current animation.
                                if (entries[index].isCharacter()) {
                                    ((Actor) (
                                                (Character) entries[index]
                                            ))
                                        .extra =
                                        directionTo(
                                            targetX,
                                            targetY,
                                            ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ])
                                                )
                                                .x,
                                            ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ])
                                                )
                                                .y
                                        );
                                    int animation = -1;
                                    if (((Actor) (
                                                (Character) entries[
                                                    index
                                                ])
                                            )
                                            .type
                                        == 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            >= 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            <= 10) {
                                        animation = 5;
                                    } else if (((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .type
                                        == 6
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            >= 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            <= 10) {
                                        animation = 5;
                                    }

                                    if (animation > -1) {
                                        ((Character) entries[index]).playAnimation(animation, -1);
                                    }
                                }
                            }
                        }
                        break;

                    case 3:
                        // Handler tracks interpolate only when the next block starts with opcode
                        // 41, which is the same operand layout as opcode 21.
                        if (rawData[pos + 3] == 41) {
                            short rawX =
                                (short) (
                                    (rawData[pos + 4 + 1] & 255) << 8
                                    | rawData[pos + 4] & 255
                                );
                            short rawY =
                                (short) (
                                    (rawData[pos + 6 + 1] & 255) << 8
                                    | rawData[pos + 6] & 255
                                );
                            deltaX[index] =
                                divFixed(
                                    subFixed(
                                        (rawX < 0 ? -1 : 1)
                                        * toFixed(Math.abs(rawX)),
                                        ((Actor) entryHandlers[index])
                                            .x
                                    ),
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    subFixed(
                                        (rawY < 0 ? -1 : 1)
                                        * toFixed(Math.abs(rawY)),
                                        ((Actor) entryHandlers[index])
                                            .y
                                    ),
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        }
                        break;

                    default:
                        break;
                }
            }
        } else if ((entrySubtypes[index] & 1)
            != 0) {
            switch (entryTypes[index]) {
                case 1:
                    // Type 1 tracks drive the move target, type 2 tracks drive entries[index], and
                    // type 3 tracks drive entryHandlers[index]. Each adds its per-tick step.
                    moveX +=
                        deltaX[index];
                    moveY +=
                        deltaY[index];
                    break;

                case 2:
                    // Entries are moved only while they exist and canBePushed reports false, which
                    // matches the check used when the steps were computed.
                    if (entries[index] != null && !canBePushed(entries[index])) {
                        // The x coordinate is applied through release() and the y coordinate
                        // through setY().
                        entries[index]
                            .release(
                                ((Actor) entries[index]).x
                                + deltaX[index]
                            );
                        entries[index]
                            .setY(
                                ((Actor) entries[index]).y
                                + deltaY[index]
                            );
                    }
                    break;

                case 3:
                    entryHandlers[index]
                        .release(
                            ((Actor) entryHandlers[index]).x
                            + deltaX[index]
                        );
                    entryHandlers[index]
                        .setY(
                            ((Actor) entryHandlers[index]).y
                            + deltaY[index]
                        );
                    break;

                default:
                    break;
            }
        }

        // Returns false while the track is still running, including on the tick where its final
        // block fires.
        return false;
    }
}
