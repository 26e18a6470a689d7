/*
 * Reads a level resource section by section (header, tile layers, attribute grid, object records,
 * regions) and keeps most of the map as static state, so only one map is live at a time. A
 * separate script resource maps object names to byte offsets. spawnPending uses it to choose each
 * object's kind, create its MapObject in game.objects, and let later objects of a kind share the
 * first one's image and animation. Call setGame first, because readObjects writes game.objects.
 * loadScript must also run before spawnPending, since it sizes objectImages and objectSlots. For
 * drawing, the camera follows a point inside clamped limits. Tiles go into a wrapping back buffer,
 * where only newly exposed rows and columns are redrawn, and up to four pieces are then copied to
 * the screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map loader and renderer: streams level files, parses tiles and objects, draws the visible map.
public final class MapLoader {

	/**
	 * One entry per stage; readObjects reads this entry plus one records, so the record count
	 * comes from here rather than from the stream (stage 2 reads 262).
	 */
	int[] stageCounts={325,625,261,660,463,208,596,1075,106};

	/**
	 * Required by readObjects and spawnObject, which fill game.objects.
	 */
	private GameCore game;

	/// tileset for each layer
	private static Image[] tileImages = null;
	/**
	 * Per tileset, the pixel origin of each tile id inside its sheet.
	 */
	private static int[][] tileXs, tileYs;

	/// all map data
	private static byte[][][] tileLayers = null;
	/**
	 * Per-layer byte read from the stream before each layer's rows.
	 */
	private int[] layerKinds = null;
	/**
	 * Map size in pixels; dividing by the tile size gives the wrap length used for tile lookups.
	 */
	public static int mapWidth = 0, mapHeight = 0;
	private static int tileWidth = 0, tileHeight = 0;
	/**
	 * Tile grid size from the tile section, used to size every layer.
	 */
	private int mapRows = 0, mapCols = 0;

	/// all attribute data
	private byte[][] attributeMap = null;
	/**
	 * Length-prefixed block that precedes the attribute grid.
	 */
	private byte[] paletteBytes = null;
	private int attributeRows = 0, attributeCols = 0;

	/**
	 * regions[i][j] holds three shorts; objects receive the whole regions[objectRegions[i]] list.
	 */
	private short[][][] regions;

	/// all moving data
	private Image[] objectImages = null;
	/**
	 * For each image slot, the index of the object that loaded it; later objects of that kind
	 * share its animation.
	 */
	private int[] objectSlots = null;
	/**
	 * Per object: x, y and a spawn flag that spawnPending moves from 0 to 1.
	 */
	public int[][] objectData = null;
	private byte[] objectTypes = null;

	public byte[] objectKinds = null;
	public byte[] objectRegions = null;
	public byte[] objectGroups = null;
	public byte[] objectLevels = null;
	public byte[] objectSubtypes = null;
	public short[] objectCodes = null;
	public int[] objectValues = null;

	private String[] objectNames = null;

	/// scroll of the screen
	public static int cameraX = 0, cameraY = 0;
	/**
	 * Tile range currently drawn into the back buffer; render compares the new range against it.
	 */
	private static int firstCol, lastCol, firstRow, lastRow;
	/**
	 * Player positions beyond which the camera stops following and stays pinned to a map edge.
	 */
	private static int scrollLeftLimit, scrollRightLimit;
	private static int scrollTopLimit, scrollBottomLimit;
	/// off screen canvas
	private static Image backBuffer;
	private static Graphics backGraphics;

	/// all script data
	private Hashtable scriptOffsets = new Hashtable();
	private byte[] scriptBytes = null;
	/**
	 * Read cursor into scriptBytes, set by spawnObject from the script's offset.
	 */
	private int scriptPos = 0;

	/// all image data
	private Hashtable imageCache = new Hashtable();

	int[][][] layerObjects=null;//每屏建一个数组
	/**
	 * Scratch counter shared by both passes of indexLayerObjects.
	 */
	int count;
	int[][] triggerIndexes=null;//每个trigger[i]对应屏trigger对象的Data索引
	int[][] npcIndexes=null;//每个npc[i]对应屏npc对象的Data索引
	int[][] itemIndexes=null;//每个item[i]对应屏item对象的Data索引
	/**
	 * Per-category counts; used as sizes in the first pass and as fill positions in the second.
	 */
	int[] categoryCounts=null;

	public final void setGame(GameCore game) {
		this.game = game;
	}

	public static int getMapWidth() {
		return mapWidth;
	}

	public static int getMapHeight() {
		return mapHeight;
	}

	/**
	 * The sections must be read in this order because the stream is sequential and each reader
	 * consumes exactly its own section.
	 */
	public final boolean loadMap(String path) throws Exception {
		DataInputStream stream = new DataInputStream(openResource(path));
		if (!readHeader(stream)) {
			return false;
		}
		readTiles(stream);
		readAttributes(stream);
		readObjects(stream);
		readRegions(stream);

		stream.close();

		// The camera x is player x minus 160, so it reaches the margin at x = margin + 159. With
		// margin 0 and a 960-pixel map, the limits are 159 and 800.
		scrollLeftLimit=GameCore.horizontalMargin+160-1;
		scrollRightLimit=MapLoader.getMapWidth()-GameCore.horizontalMargin-160;
		scrollTopLimit=119;
		scrollBottomLimit=MapLoader.getMapHeight()-120;

		// One tile larger than the 320x240 view, so the partial edge columns and rows fit. With
		// 16-pixel tiles it is 336x256, or 21x16 cells.
		backBuffer = Image.createImage(320+tileWidth, (240)+tileHeight);
		backGraphics = backBuffer.getGraphics();
		return true;
	}

	/**
	 * Skips an 8-byte tag and an int, then reads the pixel size as signed shorts.
	 */
	private static boolean readHeader(DataInputStream stream) throws Exception {
		byte[] magic = new byte[8];
		stream.readFully(magic);
		stream.readInt();
		mapWidth = stream.readShort();
		mapHeight = stream.readShort();
		return true;
	}

	/**
	 * Like the later sections, this one starts with a byte and an int that are skipped. Tile ids
	 * are signed bytes, and drawTileRange leaves negative ids undrawn.
	 */
	private void readTiles(DataInputStream stream) throws Exception {
		stream.readByte();
		stream.readInt();

		tileWidth = stream.readByte();
		tileHeight = stream.readByte();
		mapCols = stream.readShort();
		mapRows = stream.readShort();
		stream.readByte();

		tileImages = new Image[stream.readByte()];
		tileXs = new int[tileImages.length][];
		tileYs = new int[tileImages.length][];
		for (int i = 0; i < tileImages.length; i++) {
			// The path only serves as the cache key; loadImage takes pack entry 0 for the first
			// tileset and entry 3 for any other.
			tileImages[i] = loadImage("/" + stream.readUTF(),i);
			int tilesPerRow=tileImages[i].getWidth() / tileWidth;
			// Tiles are numbered row-major. On a 128-pixel-wide sheet of 16-pixel tiles,
			// tilesPerRow is 8, so tile 10 sits at (32, 16).
			int tileCount = (tileImages[i].getHeight() / tileHeight)*tilesPerRow;
			tileXs[i] = new int[tileCount];
			tileYs[i] = new int[tileCount];
			for(int t=0;t<tileCount;t++){
				tileXs[i][t] = (t%tilesPerRow) * tileWidth;
				tileYs[i][t] = (t/tilesPerRow) * tileHeight;
			}
		}

		tileLayers = new byte[stream.readByte()][mapRows][mapCols];
		layerKinds = new int[tileLayers.length];
		for (int i = 0; i < tileLayers.length; i++) {
			layerKinds[i] = stream.readByte();
			stream.readByte();
			for (int r = 0; r < mapRows; r++) {
				// Each layer is stored row by row, mapCols bytes per row.
				stream.readFully(tileLayers[i][r]);
			}
		}
	}

	private void readAttributes(DataInputStream stream) throws Exception {
		stream.readByte();
		stream.readInt();

		// The palette is prefixed by a one-byte length; two further bytes are skipped before the
		// grid size.
		paletteBytes = new byte[stream.readByte()];
		stream.readFully(paletteBytes);
		stream.readByte();
		stream.readByte();
		attributeCols = stream.readShort();
		attributeRows = stream.readShort();

		attributeMap = new byte[attributeRows][attributeCols];
		for (int r = 0; r < attributeMap.length; r++) {
			stream.readFully(attributeMap[r]);
		}
	}

	/**
	 * Each record holds a type byte, a UTF name, shorts x and y, bytes for region, group, level
	 * and subtype, a short code and an int value.
	 */
	private void readObjects(DataInputStream stream) throws Exception {
		stream.readByte();
		stream.readInt();

		stream.readByte();

		int count = 0;
		// The count is the stage's table entry plus one; these arrays, game.objects and
		// GameCore.objectStates (five ints per object) all share it.
		if ((count = stageCounts[GameCore.stageIndex]+1) > 0) {
			objectData = new int[count][3];
			objectNames = new String[count];
			objectTypes = new byte[count];
			objectKinds = new byte[count];
			objectRegions = new byte[count];
			objectGroups = new byte[count];
			objectLevels = new byte[count];
			objectSubtypes = new byte[count];
			objectCodes = new short[count];
			objectValues = new int[count];
			game.objects = new MapObject[count];
			GameCore.objectStates = new int[count][5];
		}

		for (int i = 0; i < count; i++) {
			objectTypes[i] = stream.readByte();
			objectNames[i] = stream.readUTF();

			objectData[i][0] = stream.readShort();
			objectData[i][1] = stream.readShort();
			objectData[i][2] = 0;//0:unspawn

			objectRegions[i] = stream.readByte();
			objectGroups[i] = stream.readByte();
			objectLevels[i] = stream.readByte();
			objectSubtypes[i] = stream.readByte();
			objectCodes[i] = stream.readShort();
			objectValues[i] = stream.readInt();
		}
	}

	/**
	 * A byte count of regions follows, each with a byte count of x/y/z-like short triples.
	 */
	private void readRegions(DataInputStream stream) throws Exception {
		stream.readByte();
		stream.readInt();

		regions = new short[stream.readByte()][][];
		for (int i = 0; i < regions.length; i++) {
			regions[i] = new short[stream.readByte()][3];
			for (int j = 0; j < regions[i].length; j++) {
				regions[i][j][0] = stream.readShort();
				regions[i][j][1] = stream.readShort();
				regions[i][j][2] = stream.readShort();
			}
		}
	}

	public final short[][] getRegion(int index){
		return regions[index];
	}

	/* ------------------------------------------------------------------------ */

	public final void unload() {
		backBuffer = null;

		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		tileXs=tileYs=null;

		tileLayers = null;
		layerKinds = null;

		attributeMap = null;
		paletteBytes = null;

		regions = null;

		objectImages = null;
		objectSlots=null;
		objectData=null;

		releaseEntities();
		clearScript();
		clearImageCache();
	}

	/* ------------------------------------------------------------------------ */

	public final void spawnPending() {
		if (objectNames == null) {
			return;
		}

		for (int i = 0; i < objectNames.length; i++) {
			if (objectData[i][2] == 0) {//0:unspawn
				objectData[i][2] = 1;//1:spawned
				spawnObject(objectNames[i], i);
			}
		}
		objectNames = null;
	}

	private void releaseEntities() {
		if (game.objects != null) {
			// Calls release on each object in reverse index order before dropping the array.
			for (int i = game.objects.length - 1; i >= 0; i--) {
				if (game.objects[i] != null) {
					game.objects[i].release();
					game.objects[i] = null;
				}
			}
			game.objects = null;
		}
	}

	/**
	 * A script entry starts with a kind byte and a skipped byte, then a length-prefixed image
	 * path. Kinds 1 to 127 read the path even when it is unused, keeping the cursor consistent.
	 * Returns false when the name has no script or when any step throws.
	 */
	private boolean spawnObject(String name, int i) {
		Integer offset = (Integer) scriptOffsets.get(name);//检查name是否有脚本
		if (offset == null)
			return false;

		scriptPos = offset.intValue();
		try {
			// kind, 0: nothing to spawn
			byte kind=readScriptByte();
			objectKinds[i]=kind;
			readScriptByte();

			switch (kind) {				
			case 0:

				break;
			case 1:case 2:case 3:case 4:case 5:
			case 6:case 7:case 8:case 9:case 10:
			case 11:case 12:case 13:case 14:case 15:
			case 16:case 17:case 18:case 19:case 20:
			case 21:case 22:case 23:case 24:case 25:
			case 26:case 27:case 28:case 29:case 30:

				// An object already in its slot is left untouched. On stageIndex 8, kinds 2 to 11
				// use buildingStats[kind-1] while kind 1 falls to the subtype branch; elsewhere,
				// kinds 1 to 11 use buildingStats[kind-1]. Kind 5 gets buildingStats[4], and kind
				// 20 gets buildingStats[11].
				if(game.objects[i] == null){
					game.objects[i]=new MapObject(true, kind);

					if(GameCore.stageIndex==8){
						if(kind>1&&kind<=11){
							game.objects[i].setRegion(getRegion(objectRegions[i]));
							game.objects[i].setStats(game.buildingStats[kind-1]);
						}else{
							game.objects[i].setRegion(getRegion(objectRegions[i]));
							game.objects[i].setSubtype(objectSubtypes[i]);
							game.objects[i].setStats(game.buildingStats[11]);
						}
					}else{
						if(kind<=11){
							game.objects[i].setRegion(getRegion(objectRegions[i]));
							game.objects[i].setStats(game.buildingStats[kind-1]);
						}else{
							game.objects[i].setRegion(getRegion(objectRegions[i]));
							game.objects[i].setSubtype(objectSubtypes[i]);
							game.objects[i].setStats(game.buildingStats[11]);
						}
					}

					// The first object of a kind loads the animation and image and records itself
					// in objectSlots. Kinds below 12 come from objectImagePack entry kind-1, while
					// later kinds reuse preloaded buildingImages.
					if (objectImages[kind-1] == null) {
						game.objects[i].loadAnimation("/" + readScriptString());

						if(kind<12){
							objectImages[kind-1]=GameCore.loadPackedImage(GameCore.objectImagePack,kind-1);
							GameCore.prepareBuildingResources(kind);
						}else{
							objectImages[kind-1]=GameCore.buildingImages[kind-1];
						}

						objectSlots[kind-1] = i;
						game.objects[i].setImage(objectImages[kind-1], 0);
						// Only the listed kinds get a second image in layer 1; the rest keep just
						// layer 0.
						switch(kind){
						case 1:game.objects[i].setImage(GameCore.buildingOverlayImages[0], 1);break;
						case 2:game.objects[i].setImage(GameCore.buildingOverlayImages[1], 1);break;
						case 3:game.objects[i].setImage(GameCore.buildingOverlayImages[2], 1);break;
						case 8:game.objects[i].setImage(GameCore.buildingOverlayImages[3], 1);break;
						case 11:game.objects[i].setImage(GameCore.buildingOverlayImages[4], 1);break;
						case 13:game.objects[i].setImage(GameCore.buildingOverlayImages[5], 1);break;
						case 14:game.objects[i].setImage(GameCore.buildingOverlayImages[6], 1);break;
						case 15:game.objects[i].setImage(GameCore.buildingOverlayImages[7], 1);break;
						case 16:game.objects[i].setImage(GameCore.buildingOverlayImages[8], 1);break;
						case 17:game.objects[i].setImage(GameCore.buildingOverlayImages[9], 1);break;
						case 18:game.objects[i].setImage(GameCore.buildingOverlayImages[10], 1);break;
						}
					} else {
						readScriptString();
						game.objects[i].shareAnimation(game.objects[objectSlots[kind-1]]);
					}
				}

				break;
			case 31:case 32:case 33:case 34:case 35:
			case 36:case 37:case 38:case 39:case 40:
			case 41:case 42:case 43:case 44:case 45:
			case 46:case 47:case 48:case 49:case 50:
			case 51:case 52:case 53:case 54:case 55:
			case 56:case 57:case 58:case 59:case 60:
			case 61:case 62:case 63:case 64:case 65:
			case 66:case 67:case 68:case 69:case 70:
			case 71:case 72:case 73:case 74:case 75:
			case 76:case 77:case 78:case 79:case 80:

				if(game.objects[i] == null){
					game.objects[i]=new MapObject(true, kind);

					// Kinds 31 to 80 use image slot 18+kind-31 and mapImagePack entry 4+kind-31,
					// so kind 31 uses slot 18 and entry 4.
					if(objectImages[18+kind-31] == null){
						game.objects[i].loadAnimation("/" + readScriptString());

						objectImages[18+kind-31]=GameCore.loadPackedImage(GameCore.mapImagePack,4+kind-31);

						objectSlots[18+kind-31] = i;
						game.objects[i].setImage(objectImages[18+kind-31], 0);
					}else{
						readScriptString();
						game.objects[i].shareAnimation(game.objects[objectSlots[18+kind-31]]);
					}

					GameCore.initObjectState(i,objectData[i][0],objectData[i][1],0,0);
					// The remainder's magnitude is below the frame count, so its absolute value is
					// a valid start frame from 0 to frameCount-1.
					game.objects[i].setFrame(Math.abs(GameCore.random.nextInt()%game.objects[i].getFrameCount(0)));
				}

				break;
			case 81:case 82:case 83:case 84:case 85:
			case 86:case 87:case 88:case 89:case 90:
			case 91:case 92:case 93:case 94:case 95:
			case 96:case 97:case 98:case 99:case 100:
			case 101:case 102:case 103:case 104:case 105:
			case 106:case 107:case 108:case 109:case 110:
			case 111:case 112:case 113:case 114:case 115:
			case 116:case 117:case 118:case 119:case 120:
			case 121:case 122:case 123:case 124:case 125:
			case 126:case 127:

				if(game.objects[i] == null){
					game.objects[i]=new MapObject(true, kind);

					game.objects[i].setRegion(getRegion(objectRegions[i]));
					game.objects[i].setStats(game.itemStats[kind-81]);

					// Items use image slot 65+kind-81 and itemStats[kind-81], so kind 81 uses slot
					// 65 and stats 0. Kinds 81 to 88 load objectImagePack entry 16+kind-81.
					if(objectImages[65+kind-81] == null){
						game.objects[i].loadAnimation("/" + readScriptString());

						if(kind<89){
							objectImages[65+kind-81]=GameCore.loadPackedImage(GameCore.objectImagePack,16+kind-81);
							GameCore.prepareItemResources(kind);
						}else{
							objectImages[65+kind-81]=GameCore.itemImages[kind-81];
						}

						objectSlots[65+kind-81] = i;
						game.objects[i].setImage(objectImages[65+kind-81], 0);
						
						// Kinds 84 to 88 reuse overlays 0 to 4; 81 to 83 share the first three.
						switch(kind){
						case 81:game.objects[i].setImage(GameCore.itemOverlayImages[0], 1);break;
						case 82:game.objects[i].setImage(GameCore.itemOverlayImages[1], 1);break;
						case 83:game.objects[i].setImage(GameCore.itemOverlayImages[2], 1);break;

						case 84:game.objects[i].setImage(GameCore.itemOverlayImages[0], 1);break;
						case 85:game.objects[i].setImage(GameCore.itemOverlayImages[1], 1);break;
						case 86:game.objects[i].setImage(GameCore.itemOverlayImages[2], 1);break;
						case 87:game.objects[i].setImage(GameCore.itemOverlayImages[3], 1);break;
						case 88:game.objects[i].setImage(GameCore.itemOverlayImages[4], 1);break;
						case 89:game.objects[i].setImage(GameCore.itemOverlayImages[5], 1);break;
						}
					}else{
						readScriptString();
						game.objects[i].shareAnimation(game.objects[objectSlots[65+kind-81]]);
					}
				}

				break;
			default:
				break;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/* ------------------------------------------------------------------------ */

	public final boolean loadScript(String path) throws Exception {
		DataInputStream stream = new DataInputStream(openResource(path));
		byte count = stream.readByte();
		objectImages = new Image[count];
		objectSlots=new int[count];

		int size=0;
		for (byte i = 0; i < count; i++) {
			String name = stream.readUTF();
			int offset = stream.readInt();
			size+=stream.readInt();//当前脚本长度
			scriptOffsets.put(name, new Integer(offset));//[name,offset]
		}

		scriptBytes = new byte[size];
		stream.readFully(scriptBytes);
		stream.close();
		return true;
	}

	private void clearScript() {
		scriptOffsets.clear();
		scriptBytes = null;
	}

	private final byte readScriptByte() {
		return scriptBytes[scriptPos++];
	}

	private final short readScriptShort() {
		// Reads a big-endian short; the low byte is masked so that its sign does not spread.
		return (short) ((scriptBytes[scriptPos++] << 8) | (scriptBytes[scriptPos++] & 0xff));
	}

	/**
	 * Moves the cursor past a length-prefixed string and decodes it with the platform default
	 * charset.
	 */
	private final String readScriptString() {
		short length = readScriptShort();
		scriptPos += length;
		return new String(scriptBytes, scriptPos - length, length);
	}

	/* ------------------------------------------------------------------------ */

	private Image loadImage(String path,int i) throws Exception {
		// Images are cached by path, so repeat loads of a tileset reuse one Image until
		// clearImageCache runs.
		Image img = (Image) imageCache.get(path);
		if (img == null) {
			if(i==0){
				img=GameCore.loadPackedImage(GameCore.mapImagePack,0);
			}else{
				img=GameCore.loadPackedImage(GameCore.mapImagePack,3);
			}

			if (img != null) {
				imageCache.put(path, img);
			}
		}
		return img;
	}
	private void clearImageCache() {
		imageCache.clear();
	}

	/* ------------------------------------------------------------------------ */

	private InputStream openResource(String path) {
		// Resolves the path against this class; a missing resource gives null, which makes the
		// first read fail.
		return getClass().getResourceAsStream(path);
	}

	/**
	 * Screens are 240 pixels tall and 1-based: y from 0 to 239 is screen 1, and 240 to 479 is
	 * screen 2. A first pass counts each category so that the second pass fills arrays of exact
	 * size. triggerIndexes, npcIndexes and itemIndexes must already hold at least r rows. Kinds
	 * outside 1 to 127, such as unspawned 0, are skipped.
	 */
	public final void indexCategories(int r){	
		categoryCounts=new int[3];
		for(int i=0;i<objectData.length;i++){						
			if (objectData[i][1]/240 + 1==r){
				if (objectKinds[i]>=1&&objectKinds[i]<=30)
					categoryCounts[0]++;
				else if (objectKinds[i]>=31&&objectKinds[i]<=80)
					categoryCounts[1]++;
				else if (objectKinds[i]>=81&&objectKinds[i]<=127)
					categoryCounts[2]++;				
			}
		}
		triggerIndexes[r-1]=new int[categoryCounts[0]];//某屏的trigger实体个数
		npcIndexes[r-1]=new int[categoryCounts[1]];
		itemIndexes[r-1]=new int[categoryCounts[2]];

		categoryCounts=new int[3];//作索引位置
		for(int i=0;i<objectData.length;i++){						
			if (objectData[i][1]/240 + 1==r){
				if (objectKinds[i]>=1&&objectKinds[i]<=30){
					triggerIndexes[r-1][categoryCounts[0]]=i;//某屏的trigger实体的Data索引
					categoryCounts[0]++;
				}
				else if (objectKinds[i]>=31&&objectKinds[i]<=80){
					npcIndexes[r-1][categoryCounts[1]]=i;//某屏的npc实体的Data索引
					categoryCounts[1]++;
				}
				else if (objectKinds[i]>=81&&objectKinds[i]<=127){
					itemIndexes[r-1][categoryCounts[2]]=i;//某屏的item实体的Data索引
					categoryCounts[2]++;
				}
			}
		}
	}
	
	/**
	 * Layer 0 takes kinds 1 to 30, layer 1 takes kinds 81 to 127, and any other layer takes every
	 * object on screen r. layerObjects[r-1] must be allocated before the call.
	 */
	public final void indexLayerObjects(int i,int r){
		count=0;
		for(int ii=0;ii<objectData.length;ii++){			
			if ((i==0?objectKinds[ii]>=1&&objectKinds[ii]<=30:i!=1||objectKinds[ii]>=81&&objectKinds[ii]<=127)&&objectData[ii][1]/240 +1==r)
				count++;
		}
		layerObjects[r-1][i]=new int[count];//第r屏第i层对象的个数
		
		count=0;
		for(int ii=0;ii<objectData.length;ii++){			
			if ((i==0?objectKinds[ii]>=1&&objectKinds[ii]<=30:i!=1||objectKinds[ii]>=81&&objectKinds[ii]<=127)&&objectData[ii][1]/240 + 1==r){				
					layerObjects[r-1][i][count]=ii;//第r屏第i层对象的Data索引
					count++;
			}			
		}
	}

	/* ------------------------------------------------------------------------ */

	public static void updateCamera(int x, int y) {
		if (x <= scrollLeftLimit) {
			cameraX = GameCore.horizontalMargin;
		} else if (x >= scrollRightLimit) {
			cameraX = getMapWidth() - GameCore.horizontalMargin -(320);
		} else {
			cameraX = x - 160;
		}
		if (y <= scrollTopLimit) {
			cameraY = 0;
		} else if (y >= scrollBottomLimit) {
			cameraY = getMapHeight() - (240);
		} else {
			cameraY = y - 120;
		}
	}

	/**
	 * Clamps the camera, records its visible tile range and redraws that whole range. Call it
	 * after a jump and before the first render, since render only fills the difference from the
	 * recorded range.
	 */
	static void clampCamera() {
		if (cameraX <GameCore.horizontalMargin ) {
			cameraX = GameCore.horizontalMargin ;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraX > getMapWidth() -GameCore.horizontalMargin - (320)) {
			cameraX = getMapWidth() -GameCore.horizontalMargin - (320);
		}
		if (cameraY > getMapHeight() - (240)) {
			cameraY = getMapHeight() - (240);
		}

		firstCol = cameraX / tileWidth;
		firstRow = cameraY / tileHeight;
		lastCol = (cameraX + (320)) / tileWidth;
		lastRow = (cameraY + (240)) / tileHeight;
		drawTileRange(firstCol, firstRow, lastCol, lastRow);
	}

	/**
	 * Draws only the columns, then the rows, newly exposed since the last frame. The row pass
	 * spans the updated columns, so a diagonal move also fills the corner. With 16-pixel tiles,
	 * moving cameraX from 100 to 116 draws only column 27. A move of a buffer width or more needs
	 * clampCamera instead.
	 */
	static void render(Graphics graphics, int x, int y) {

		int curFirstCol = cameraX / tileWidth;
		int curFirstRow = cameraY / tileHeight;
		int curLastCol = (cameraX + (320)) / tileWidth;
		int curLastRow = (cameraY + (240)) / tileHeight;

		if (curFirstCol != firstCol || curLastCol != lastCol) {
			if (curLastCol > lastCol) {
				drawTileRange(lastCol + 1, curFirstRow, curLastCol,
						curLastRow);
			} else if (curFirstCol < firstCol) {
				drawTileRange(curFirstCol, curFirstRow, firstCol - 1,
						curLastRow);
			}
			firstCol = curFirstCol;
			lastCol = curLastCol;
		}

		if (curFirstRow != firstRow || curLastRow != lastRow) {
			if (curLastRow > lastRow) {
				drawTileRange(curFirstCol, lastRow + 1, curLastCol,
						curLastRow);
			} else if (curFirstRow < firstRow) {
				drawTileRange(curFirstCol, curFirstRow, curLastCol,
						firstRow - 1);
			}
			firstRow = curFirstRow;
			lastRow = curLastRow;
		}

		int bbW = backBuffer.getWidth();
		int bbH = backBuffer.getHeight();
		// The buffer wraps, so the view origin is the camera modulo the buffer size. With a
		// 336-wide buffer, cameraX 300 gives left 300 and right 284, so the view is copied as 36
		// pixels from x 300 plus 284 from x 0.
		int left = cameraX % bbW;
		int top = cameraY % bbH;
		int right = (cameraX + (320)) % bbW;
		int bottom = (cameraY + (240)) % bbH;
		// true when the visible area does not wrap around the back buffer
		boolean horzContiguous = left < right;
		boolean vertContiguous = top < bottom;
		if (horzContiguous && vertContiguous) {
			drawRegion(graphics, left, top, (320), (240), 0, 0, x, y);
		} else if (vertContiguous) {
			int width = bbW - left;
			drawRegion(graphics, left, top, width, (240), 0, 0, x, y);
			drawRegion(graphics, 0, top, right, (240), width, 0, x, y);
		} else if (horzContiguous) {
			int height = bbH - top;
			drawRegion(graphics, left, top, (320), height, 0, 0, x, y);
			drawRegion(graphics, left, 0, (320), bottom, 0, height, x, y);
		} else {
			int width = bbW - left;
			int height = bbH - top;
			drawRegion(graphics, left, top, width, height, 0, 0, x, y);
			drawRegion(graphics, 0, top, right, height, width, 0, x, y);
			drawRegion(graphics, left, 0, width, bottom, 0, height, x, y);
			drawRegion(graphics, 0, 0, right, bottom, width, height, x, y);
		}
	}

	/**
	 * Clips to the destination rectangle, then draws the whole buffer shifted so that buffer point
	 * (srcX, srcY) lands there. The clip is reset to the full 320x240 screen afterwards.
	 */
	private static void drawRegion(Graphics graphics, int srcX,
			int srcY, int width, int height, int destX, int destY, int x, int y) {
		graphics.setClip(destX + x, destY + y, width, height);
		GameCore.drawImage(graphics, backBuffer, destX - srcX + x, destY - srcY
				+ y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, (320), (240));
	}

	/**
	 * Map tile (c, r) goes into buffer cell (c mod tilesPerRow, r mod tilesPerColumn), so the
	 * buffer holds a sliding window. Map indices wrap by mapWidth/tileWidth and
	 * mapHeight/tileHeight. Layer 1 is drawn over layer 0 from the second tileset.
	 */
	private static void drawTileRange(int firstCol, int firstRow,
			int lastCol, int lastRow) {
		int tilesPerRow = backBuffer.getWidth() / tileWidth;
		int tilesPerColumn = backBuffer.getHeight() / tileHeight;
		for (int r = firstRow; r <= lastRow; r++) {
			for (int c = firstCol; c <= lastCol; c++) {
				byte tileId=0;
				if ((tileId = tileLayers[0][r % (mapHeight / tileHeight)][c
				                                                          % (mapWidth / tileWidth)])>=0) {
					int destX = (c % tilesPerRow) * tileWidth;
					int destY = (r % tilesPerColumn) * tileHeight;
					GameCore.drawImageRegion(backGraphics, tileImages[0],
							tileXs[0][tileId], tileYs[0][tileId],
							tileWidth, tileHeight, destX, destY);
				}
				// second layer, if the map has one
				byte upperId;
				if (tileLayers.length > 1 && (upperId = tileLayers[1][r % (mapHeight / tileHeight)][c
				                                                          % (mapWidth / tileWidth)])>=0) {
					int destX = (c % tilesPerRow) * tileWidth;
					int destY = (r % tilesPerColumn) * tileHeight;
					GameCore.drawImageRegion(backGraphics, tileImages[1],
							tileXs[1][upperId], tileYs[1][upperId],
							tileWidth, tileHeight, destX, destY);
				}
			}
		}
	}

	/* ------------------------------------------------------------------------ */

	public static byte tileAt(int x, int y) {	
		int col = x / tileWidth;
		int row = y / tileHeight;

		if (x < 0 || y < 0) {
			return 0;
		}

		return tileLayers[0][row % (mapHeight / tileHeight)][col	% (mapWidth / tileWidth)];
	}
}
