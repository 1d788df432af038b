final class Character extends Actor {

	public static boolean alarmed = false, paused = false;

	private int velX,velY,attackDelay2, ammo;
	private Character carrier;
	private byte flags;
	private boolean updated = true;

	private static boolean tableReady,chasing;

	public static final int[] directionDeltas;
	
	private static byte[] tileData;
	private static int[][] rowTable;
	public static final int  HALF_SIZE;
	public static int counter;
	private static int baseSpeed;
	private static int waveIndex;
	private static int bossHealth;
	private static int chargeTimer;


	static Character leader;
	static int kills;
	public static boolean paused2;

	static int[][][] animFrames;
	static boolean[][] cellFlags;
	static boolean[] cellReady;
	private boolean dead = false;

	static int bulletCount;
	private static int[] cooldowns;
	static int enemyLimit;

	private static int targetX,targetY;
	static int lastAction;
	static int lastStep;
	static int aimY;
	private static boolean dead2;
	private static int mapWidth;
	private static int mapHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int searchOriginX, searchOriginY;
	private static int openMark, closedMark; 
	private static short[] costTable;
	private static byte[] keyBuffer;
	private static short[] nodeX;
	private static short[] animFrames2;
	private static short[] parentTable;
	private static short[] heapTable;
	private static short[] heapCost;
	private static short[]stepTable;
	private static short[] heuristicCost;
	private static int openCount; 
	private static int parentOffset;
	private static int costOffset;
	private static int directionOffset;
	private static int[] gridData;
	private static int waitTicks;
	private static int waitCounter;
	private static int[] scratch;   
	private int[] pathA = null;

	private int[] attributes = null;

	private int[] pathB = null;
	private int[] homePoint = null;
	public static boolean pathingEnabled;

	private Character homePiece;
	private Animator aimPath;	
	private short[] actionQueue = new short[4];
	private byte[] frameData2 = new byte[4];
	private int cycleIndex = 0;
	private boolean animating = false;
	private int frameIndex = 0;
	private boolean facing = false;
	private Character fallbackTarget = null; 
	
	private int []cachedPath = null;
	public int[] aimTarget = null;
	private boolean ambushing = false;
	static int lastTurnType;

	private static Character activeInstance;
	private static boolean aggro;
	static boolean clockRunning;

	private static Character[] ghostList;
	private Actor[] attachedActors;

	final void follow(int x, int y, int frame)
	{
		// A negative coordinate keeps the actor's current value on that axis.
		targetX = (x<0)?this.x:x;
		targetY = (y<0)?this.y:y;
		
		int diffX = targetX-this.x, diffY = targetY-this.y;
		int angle = Util.angle(diffX, diffY);
		int speed = (diffY < 0)? waveIndex:bossHealth;

		extra = frame;
		velX = Game.scaledCos(speed,angle);
		velY = Game.scaledSin(speed,angle);

		// With no horizontal difference, the flip bit in drawFlags is left unchanged. Moving
		// left-up or right-down clears it, and left-down or right-up sets it.
		if (diffX == 0)
			place((diffY < 0)?93:94,-1);        
		else if(diffX<0)
		{
			if (diffY < 0)
			{
				place(95,-1);
				super.drawFlags&=~1;               
			}
			else 
			{
				place(96,-1);
				super.drawFlags|= 1;       
			} 
		}
		else 
		{
			if (diffY < 0)
			{
				place(95,-1); 
				super.drawFlags|= 1;
			}
			else 
			{
				place(96,-1);
				super.drawFlags&=~1;    
			} 
		} 
		mode = 150;
		data[3] = 0;

	}

	private boolean arrivedAt()
	{
		data[3] = 0;

	// Clamps any overshoot back to the target, because velocity steps rarely land on it exactly.
	// An axis with zero velocity is never clamped.
	if ((velX > 0 && x > targetX) || (velX < 0 && x < targetX))
			setX(targetX);

   if ((velY > 0 && y > targetY) || (velY < 0 && y < targetY))
			setY(targetY);
		
	if(x == targetX && y == targetY)
	   return true;
		
		return false;
	}

	private void updateAirborne()
	{
		data[6] = 0;

	if(checkInput(77))
	{
	   if (isReadyToAct())
			setNextState(148);
	}

	else if (checkInput(62))
	{    
		if (isReadyToAct())
			moveBy(67,-1,false);            
	}

	else if (super.z <= 0  && attackDelay2 < 0)
	{
		super.z = 0;
		setPosition(super.data[36], super.data[37]);                
		moveBy(77,1,false);
	}
	else
	{

		setX(super.x+velX);
		setY(super.y+velY);
		setHeight(super.z+attackDelay2);
		
		// attackDelay2 acts as vertical speed and loses 1800 each tick. Action 72 fires only on
		// the tick it passes from positive to zero or below.
		if(attackDelay2 > 0)
			if(attackDelay2 - 1800 <= 0)
				moveBy(72,1,false);

		attackDelay2 -= 1800;
	}

		// Converts z using its magnitude and reapplies the sign, so negative heights convert the
		// same way as positive ones.
		ammo = -((super.z >=0?1:-1)*Util.fromFixed(Math.abs(super.z)));
	}

	private void stopMoving()
	{    
		setClearFlag(0);
		decideNextState();
	}

	private void returnToHome()
	{
		super.data[6] = 0;

		if((super.x == super.data[36])&&(super.y == super.data[37]))
		{         
			if(isReadyToAct())
			{
				notifyNearby(this,99999,15);
				decideNextState();
			}

		}else
		{
			// Steps by velocity while more than one step would remain; otherwise it snaps onto the
			// home point. Zero velocity snaps at once.
			if( velX !=0&&Math.abs(velX) < Math.abs(super.x+velX         -super.data[36]))
				setX(super.x+velX);
			else
				setX(super.data[36]);
			
		 if( velY !=0&&Math.abs(velY) < Math.abs(super.y+velY         -super.data[37]))
			setY(super.y+velY);
		 else
			setY(super.data[37]);

		}
		super.data[10] = 5;     
	}

	private void updateState()
	{
		super.data[9]++;
		
		if(super.data[6] != 2)
			decideNextState();
		else 
		{	
			super.data[6] = 0;	 
			setSpeed(baseSpeed);

			// data[9] restarts from 0 whenever the followed value in data[7] changes.
			if (super.data[7]!=super.extra) 
			{
				super.extra = super.data[7];
				super.data[9] = 0;
			}
			moveBy(5,-1,false);   

			if (Game.optionFlagC)
				return;

			if (planMove(null))
			{
				setNextState(147);
				return;
			}
			if(refreshState(true))
			{
				super.data[6] = 22;
				return;  
			}

		if(chasing && (super.data[9] > 1)&& checkPathDone())
			setNextState(133);
		} 
	}

	private void updateCharging()
	{
		super.data[6] = 13;            

		if(chargeTimer >=0)
		{
			playAction(87,-1);
			clearAccumulators();
		}           
    
	if(chargeTimer  != -1)
	{	    
		// Ticks with no key event and no fire press leave the counter as it is. Any other key
		// resets it to 0.
		if(Util.lastKey() != -1||Pointer.isPressed(Hud.fireButton))
			if (Util.isKeyDown(11) || Util.isKeyDown(5) || Pointer.isPressed(Hud.fireButton))
				chargeTimer++;   
			else
				chargeTimer = 0;	    
		// Needs six consecutive qualifying ticks. Setting -1 ends counting, and the later branches
		// then chain action 88 to 89 to the next state.
		if(chargeTimer > 5)
				{
				alarmed = false;
			chargeTimer = -1;
				playAction(88,1);
				return;
		}
	} 
	else if(getState() == 88 && isReadyToAct())
	{
				playAction(89,1);
				return;
	}
	else if(getState() == 89 && isReadyToAct())           
	    decideNextState();	
	}

	private void updateFollowing()
    {
		super.data[6] = 0;
		
			if((super.x == super.data[36])&&(super.y == super.data[37]))
		{          
			if(checkPressed(90,3) && isReadyToAct())
			{
				
				setPosAndFrame(103,1);
			super.depth = ((Actor)fallbackTarget).depth+1;
			}           
			else if(checkPressed(103,3) && isReadyToAct())
			{
				super.data[3] = 1;
				notifyNearby(this,99999,15);
				clearTarget();
			}              
		}               
		 else
		{  	  
			 if( velX != 0&&Math.abs(velX) < Math.abs(super.x+velX      -super.data[36]))
				setX(super.x+velX);
			 else
				setX(super.data[36]);
		
		   if( velY !=0&&Math.abs(velY) < Math.abs(super.y+velY       -super.data[37]))
			setY(super.y+velY);
			else
				setY(super.data[37]);
			
		}  	
		
		
	}

	private static boolean isOpposite(int dir1,int dir2)
	{
	// Only even directions are handled. The result is true only when one direction is 0 or 4 and
	// the other is 2 or 6; odd dir1 always gives false.
	boolean opposite = false;
	
	 switch(dir1)
				{
					case 0: case 4:
						opposite = (dir2 == 2 || dir2 == 6);
						break;

		  case 2: case 6:
			opposite = (dir2 == 0 || dir2 == 4);
						break;

				}
		return opposite;
	}

	private void updateTracking()
	{
	 if(TileMap.isIdle() == false)
	 {
				velX = Game.focusOffsetX;
				velY = Game.focusOffsetY;
	 }
	 else
	 {
		decideNextState();
	 }

		super.data[10] = 5; 
	}

	final boolean isActiveState()
	{
		boolean isActive = false;

	switch (super.mode)
	{	
			case 128:case 129:case 130:case 133:
	case 134:case 139: 
		isActive = true;
		break;
	default:
		break;
	}

		return isActive;
	}

	private boolean canTrigger()
	{
		if(!dead2)
		return false;

		if(super.mode != 129)
			return false;

		if(!ready)
			return false;  
		// data[41] and data[42] are converted with their sign kept and then shifted right by 4 to
		// get tile coordinates.
		if(!Game.isTileBlocked((super.data[41]<0?-1:1)*Util.fromFixed(Math.abs(super.data[41]))>>4,
				((super.data[42]<0?-1:1)*Util.fromFixed(Math.abs(super.data[42]))>>4), 128))
			return false;	   
		// Even when every other check passes, this fires only on ticks where data[9] is a multiple
		// of 3.
		if(data[9] %3 ==0)
			return true;

	return false;
	}

	final void makeCurrent()
	{
	// The early return keeps the current sprite from deactivating itself.
	if (Game.playerSprite == this)
		return;

	if (Game.playerSprite != null)
		Game.playerSprite.active = false;

	active = true;
	Game.playerSprite = this;
	Game.focusSprite = this;
	Game.coinCount = super.id;

	int Id = super.data[34];
	cellReady = cellFlags[Id];
	kills = (Id == 1)?67:2;
	}
                 
	private static void notifyNearby(Character other,int frameRange,int typeFilter)
	{
	// Filter 10 tests against getBounds; every other filter uses canAct.
	int[] bounds = (typeFilter == 10)?other.getBounds():other.canAct;
	Character piece;
	for (int i = 0; i < Actor.visibleCount; i++) 
	{	

		if (Actor.isValid(Actor.actors[Actor.setup[i]]) == false)
			continue;

			// Every valid visible actor must be a Character, or this cast throws.
			piece = (Character)Actor.actors[Actor.setup[i]];
			if (piece == other)
				continue;

			if (piece.canMove(0) == false)
				continue;

			if (isVehicleType(((Actor)piece).type) && piece.hasTargetLink())
				continue;

	  if (!Util.overlaps(bounds, piece.bounds))
				continue;

		 piece.handleHit(other,frameRange,typeFilter);
	}
	}  

	 private static final void setTile(int x,int y,short value,int[] gridData, int offset)
    {
    	// The grid is addressed relative to the search origin with a row stride of 30. With origin
    	// (10,5), tile (12,7) maps to offset + 2 + 2*30 = offset + 62.
    	gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30] = (int)value;
    }
    
    private static final short getTile(int x,int y,int[]gridData, int offset)
    {
    	return (short)gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30];
    }
    
    private static final void setTileByte(int x,int y,byte value,int[]gridData,int offset)
    {
    	gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30] = value;
    }
    
    private static final byte getTileByte(int x,int y,int[]gridData,int offset)
    {
    	return (byte)gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30];
    }
    
	public static void initialize(int searchWidth,int searchHeight,int cellSize,int searchRange)
	{
		mapWidth = searchWidth;
	mapHeight = searchHeight;
	cellWidth = 16;
	cellHeight = 16;

	costTable = new short[202];
	nodeX = new short[202];
	animFrames2 = new short[202];
	heapCost = new short[202];
	heuristicCost = new short[202];
	
	// With a buffer length of 3600, each part is 900, giving parentOffset 900, costOffset 1800 and
	// directionOffset 2700.
	int arrayPartCount = ((gridData=Sprite.pathBuffer).length)/4;
		
		parentTable = null;
		heapTable = null;
		stepTable = null;
		keyBuffer = null;
		openCount = 0;

		// the shared grid buffer is split into four equal parts
		directionOffset = (costOffset = (parentOffset = arrayPartCount + 0) + arrayPartCount) + arrayPartCount;
		initTable();
	}
                                           
	private static void initTable()
	{
	int arrayPartCount = gridData.length/4;
	    for(int i=0;i<arrayPartCount;i++)
	{
	    // Every direction cell starts at -128, which differs from both openMark (-126) and
	    // closedMark (-127), so no cell begins marked.
	    gridData[directionOffset+i] = -128;
	}
		openMark = -128+2;
		closedMark = openMark-1;
	}

	public static void releaseBuffers()
	{
	costTable = null;
		keyBuffer = null;
		nodeX = null;
		animFrames2 = null;
		parentTable = null;
		heapTable = null;
		heapCost = null;
		stepTable = null;
		heuristicCost = null;
	}
	
	 /**
	  * Sifts up a 1-based binary heap ordered by heapCost, with the parent of index i at i/2. A
	  * child whose cost equals its parent's still swaps upward.
	  */
	 private static void heapifyUp(int childIdx,short[] heap,short[] heapCost)
    {
    	do
    	{   		
    		if (childIdx == 1 || heapCost[heap[childIdx]]>heapCost[heap[childIdx/2]])
	    		break;
	    	
	    	short parent = heap[childIdx/2];
	    	heap[childIdx/2] = heap[childIdx];
	    	heap[childIdx] = parent;
	    	childIdx/=2;
    	}
    	while (true);
    }
	
	private static boolean isWalkable(int x,int y)
	{
		return Game.isTileFree(Game.collisionBits, x, y);
	}
    
     private static short tileCost(int fromX, int fromY, int toX, int toY) 
    {	
    	// Diagonal steps cost 14 and straight steps cost 10, about 10 times the square root of 2
    	// against 10.
    	int cost = ((Math.abs(fromX-toX) == 1 &&
    			Math.abs(fromY-toY) == 1)?14:10);
    	
    	Actor p;
    	
    	// The from-tile gets an extra waitCounter of cost when it lies within waitTicks of the
    	// player's tile, found by dividing the fixed-point position by 16.
    	if((p = Game.playerSprite) != null && waitCounter != 0 && Game.withinRange(Util.fromFixed(p.x)/16,
    			Util.fromFixed(p.y)/16,fromX,fromY,waitTicks))
            cost += waitCounter;
       
    	return (short)(getTile(toX,toY,gridData,costOffset) +cost);

    }
    
    private static int getPointX(int[]points,int index)
    {
    	// Points are interleaved x,y pairs. An index greater than half the length gives -1.
    	if(index <= (points.length/2))
    		return points[index<<1];

    	return -1;   	
    }

    private static int getPointY(int[]points,int index)
    {
    if(index <= (points.length/2))
    		return points[(index<<1)+1];

    	return -1;       	
    }

	// Advances along the point list by one frame's distance; returns 1 at the end, 0 otherwise, -1 if invalid
	 private static int findSegment(int[] sourceA,int sourceB,int[] aimPath,int[] startPos)
    {
    	// Distance covered this frame is 768/1024 of frameTime times speedScale; with frameTime 20
    	// and speedScale 1 that is 15360 >> 10 = 15.
    	int distance = (768*Clock.frameTime*Util.speedScale)>>10;

    	if (sourceA == null)
    		return -1;
    	
	    int size = sourceA.length/2;    
	    // aimPath holds the segment index in [0] and the distance already covered in that segment
	    // in [1]. [3],[4] are the start used when the index is -1, and [5],[6] are the end used
	    // for the last segment.
	    int start = aimPath[0];
	    int dist = aimPath[1];
	    
	    if (start >= size)
	    	return -1;
	    
	    int[] fromPos = Game.newVector();
	    int[] toPos = Game.newVector();
	    int[] direction = Game.newVector();
	    int[] displacement = Game.newVector();
	    
	    aimPath[2]++;	    
	    int chordLength;
  
	     do
	    {
	    	if (start == -1)
	    	{
	    		fromPos[0] = aimPath[3];
	    		fromPos[1] = aimPath[4];
	    	}
	    	else
	    	{
	    	    // List points are shifted into 4096-unit fixed point plus half a unit, so point 3
	    	    // becomes 3*4096 + 2048 = 14336.
	    	    fromPos[0] = (getPointX(sourceA,start)<<12) + 2048;	 
	        	fromPos[1] = (getPointY(sourceA,start)<<12) + 2048;	
	    	}  
	    	
	    	if (start == size-1)
	    	{
	    		toPos[0] = aimPath[5];
	    		toPos[1] = aimPath[6];
	    	}
	    	else
	    	{
	    		toPos[0] = (getPointX(sourceA,start+1)<<12) + 2048;
	        	toPos[1] = (getPointY(sourceA,start+1)<<12) + 2048;
	    	}
	    	
	    	Game.subtract(toPos,fromPos,direction);

	    	chordLength = Game.length(direction);
   
	    	// Stops on the first segment whose remaining length can absorb this frame's distance.
	    	// Otherwise the rest of that segment is used up and the leftover carries into the next
	    	// one.
	    	if (distance+dist <= chordLength)
	    		break;
	    	
	    	// Running past the last segment snaps to the end point in aimPath[5],[6] and reports
	    	// arrival with 1.
	    	if (++start == size)
	    	{
	    		startPos[0] = aimPath[5];
	    	    startPos[1] = aimPath[6];
	    	    return 1;
	    	}
	    	
	    	distance -= (chordLength-dist);
	    	dist = 0;
	    }
	    while (true);
	    
	    // Scales the segment direction by the fraction covered. A direction of (8192,0) with 2048
	    // covered gives a displacement of (2048,0).
	    displacement[0] = (direction[0]*(distance+dist))/chordLength;
	    displacement[1] = (direction[1]*(distance+dist))/chordLength;

	    // Progress is stored as the measured length of the displacement, so the next call resumes
	    // from this point.
	    aimPath[1] = Game.length(displacement);
	    aimPath[0] = start;
    
	    Game.add(fromPos,displacement,startPos);

	    return 0;
    }

	final void initType()
	{
	if(super.type == 18||super.type == 22)
		{		
			releaseBuffers2();     	

			cachedPath = new int[7];
			flags|= 2;

			if(super.data[5] > 0)
				homePiece = (Character)Actor.find(super.data[5]); 		

			for(int i =0;i<actionQueue.length;i++)
				actionQueue[i] = -1;

			if(homePiece == null)
			{
				actionQueue[0] = -1;
				actionQueue[1] = -1;
				actionQueue[2] = -1;
				actionQueue[3] = -1;  
			}
			else
			{
				actionQueue[0] = (short)(homePiece.data[1]);
				actionQueue[1] = (short)(homePiece.data[2]);
				actionQueue[2] = (short)(homePiece.data[3]);        
				actionQueue[3] = (short)(homePiece.data[4]);   
			}

			if(homePiece != null)
			{
	    	cycleIndex = 0;
				animating = true;
				setAnimation2(actionQueue[cycleIndex]);

				followTarget(actionQueue[cycleIndex]);

				applyPathStep(frameIndex);
			}

	    if (this.hasFlag(64) || (frameData2 != null && frameData2[0]/8  == 6))
	    {
		    	setFrame(6);
				ambushing = true;
	    }

			else     
			setFrame(1); 

		}
		else if(super.type == 6)
		{
			releaseBuffers2();

			if( data[1] != -1)
	   			 attributes = newStatArray( data[1], -1);

			if(hasFlag(8))
				pathB = newStatArray(6, -1);
			else
				pathB = null;

			// With flag 8, pathA and pathB are the same array, so writes through one are seen
			// through the other.
			pathA = (hasFlag(8))?pathB:attributes;

			cachedPath = new int[7];
			flags|= 2;

			if(data[5] > 0)
				homePiece = (Character)Actor.find(data[5]); 
	    
			if(aimTarget == null)
				aimTarget = new int[2];
       
				for(int i = 0;i<actionQueue.length;i++)
					actionQueue[i] = -1;
	       	
	        if(homePiece == null)
			{
				actionQueue[0] = -1;
				actionQueue[1] = -1;
				actionQueue[2] = -1;
				actionQueue[3] = -1;          	
			}
			else
			{
				actionQueue[0] = (short)(homePiece.data[1]);
				actionQueue[1] = (short)(homePiece.data[2]);
				actionQueue[2] = (short)(homePiece.data[3]);        
				actionQueue[3] = (short)(homePiece.data[4]); 
			}
	        
			if(data[4] == 0)	
				fallbackTarget  = null;
			else
				fallbackTarget  = (Character)Actor.find(data[4]); 
			  
		    if(fallbackTarget != null)
		    {
		     setClearFlag2(4);
		     homePoint = new int[2];
		    }
		    
		    if(homePiece != null)
			{
		    	cycleIndex = 0;
				animating = true;
				setAnimation2(actionQueue[cycleIndex]);

				followTarget(actionQueue[cycleIndex]);
				
				applyPathStep(frameIndex);
			}
		
			// frameData2[0] values 48 to 55 divide to 6.
			if(frameData2!=null&&frameData2[0]/8 == 6)
				setMode(6);     
			else
				setMode(1);     
		}
		updated = true;
	}
}
