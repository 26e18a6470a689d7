/*
 * Builds the playing screen for stage stageIndex. The constructor reads the building and item stat
 * tables, then has a MapLoader read the script and map, spawn the objects and index them by
 * 240-pixel screen row, and then centres the camera. paint draws the map first and then every live
 * object listed under the screen rows the camera overlaps. The arrow keys move the point the
 * camera follows. The static helpers read PNGs out of the packs into image tables that all objects
 * share.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: loads stage 0, holds the spawned objects and the shared image tables, draws the
// map and its objects around a point that the arrow keys move.
public final class GameCore extends Canvas {

	/// stage, 0 to 8
	public static int stageIndex = 0;
	/// pixels of map hidden at each side
	public static final int horizontalMargin = 16;
	public static Random random = new Random();
	/// per object: x, y and two values
	public static int[][] objectStates;

	/// image packs: the tilesets and NPCs in mapImagePack, the buildings and items in objectImagePack
	public static String objectImagePack = "/objects.pak", mapImagePack = "/map.pak";
	/**
	 * These tables are shared by every object, and each is sized so that the pack ranges loaded
	 * below end exactly at its last slot.
	 */
	public static Image[] buildingImages = new Image[30], buildingOverlayImages = new Image[11];
	public static Image[] itemImages = new Image[47], itemOverlayImages = new Image[6];

	/// spawned objects, one per level record
	public MapObject[] objects;
	/// stats of each building and item row
	public int[][] buildingStats, itemStats;

	MapLoader map;
	/// the point that the camera follows
	int pointX, pointY;

	public GameCore() throws Exception {
		setFullScreenMode(true);
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/stats.bin"));
		buildingStats = readStats(stream, 12);
		itemStats = readStats(stream, 47);
		stream.close();

		map = new MapLoader();
		map.setGame(this);
		// Stage resources are named by index, so stage 0 reads /script0.bin and /map0.bin. The
		// script is read before the map, and spawning waits until both are in.
		map.loadScript("/script" + stageIndex + ".bin");
		map.loadMap("/map" + stageIndex + ".bin");
		map.spawnPending();

		// This rounds up to whole 240-pixel screens: a 480-pixel map gives (480 + 239) / 240 = 2,
		// and a 481-pixel map gives 3.
		int screens = (MapLoader.getMapHeight() + 239) / 240;
		map.triggerIndexes = new int[screens][];
		map.npcIndexes = new int[screens][];
		map.itemIndexes = new int[screens][];
		map.layerObjects = new int[screens][3][];
		for (int r = 1; r <= screens; r++) {
			map.indexCategories(r);
			for (int i = 0; i < 3; i++) {
				map.indexLayerObjects(i, r);
			}
		}

		// With the 480 x 480 stage 0 map, the point starts at (240, 240). The tests then find the
		// camera at (80, 120), half a 320 x 240 screen up and left of the point.
		pointX = MapLoader.getMapWidth() / 2;
		pointY = MapLoader.getMapHeight() / 2;
		MapLoader.updateCamera(pointX, pointY);
		MapLoader.clampCamera();
	}

	private static int[][] readStats(DataInputStream stream, int rows) throws Exception {
		// A table is its row width, then its rows of ints.
		int[][] stats = new int[rows][stream.readByte()];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < stats[r].length; c++) {
				stats[r][c] = stream.readInt();
			}
		}
		return stats;
	}

	protected void paint(Graphics g) {
		MapLoader.render(g, 0, 0);
		// The view spans at most two screens; each object is indexed under its own screen only.
		int[][][] lists = {map.triggerIndexes, map.npcIndexes, map.itemIndexes};
		// With cameraY at 120 this visits rows 0 and 1. With cameraY at 0 or 240 it visits a
		// single row.
		for (int r = MapLoader.cameraY / 240; r <= (MapLoader.cameraY + 239) / 240; r++) {
			for (int l = 0; l < lists.length; l++) {
				for (int k = 0; k < lists[l][r].length; k++) {
					int i = lists[l][r][k];
					if (objects[i] != null) {
						// Object positions are in map coordinates and are shifted by the camera,
						// so the guard at (100, 150) with the camera at (80, 120) is drawn at (20,
						// 30).
						objects[i].paint(g, map.objectData[i][0] - MapLoader.cameraX, map.objectData[i][1] - MapLoader.cameraY);
					}
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		// Arrows move the point, not the camera. The point is not bounded here, so once it passes
		// an edge, the pinned camera stays put until the point comes back.
		switch (getGameAction(keyCode)) {
		case UP:pointY -= 8;break;
		case DOWN:pointY += 8;break;
		case LEFT:pointX -= 8;break;
		case RIGHT:pointX += 8;break;
		default:return;
		}
		MapLoader.updateCamera(pointX, pointY);
		repaint();
	}

	/* ------------------------------------------------------------------------ */

	public static void initObjectState(int i, int x, int y, int a, int b) {
		objectStates[i][0] = x;
		objectStates[i][1] = y;
		objectStates[i][2] = a;
		objectStates[i][3] = b;
	}

	public static Image loadPackedImage(String pack, int index) throws Exception {
		Image[] one = new Image[1];
		loadPackedImages(pack, one, 0, index);
		return one[0];
	}

	public static void prepareBuildingResources(int kind) throws Exception {
		// The first call fills the overlays from objectImagePack entry 24 and kinds 12 to 30 from entry 35.
		if (buildingImages[29] == null) {
			loadPackedImages(objectImagePack, buildingOverlayImages, 0, 24);
			loadPackedImages(objectImagePack, buildingImages, 11, 35);
		}
	}

	public static void prepareItemResources(int kind) throws Exception {
		// The first call fills the overlays from objectImagePack entry 54 and kinds 89 to 127 from entry 60.
		if (itemImages[46] == null) {
			loadPackedImages(objectImagePack, itemOverlayImages, 0, 54);
			loadPackedImages(objectImagePack, itemImages, 8, 60);
		}
	}

	private static void loadPackedImages(String pack, Image[] table, int from, int entry) throws Exception {
		// A pack is a list of entries, each an int length and that many bytes of PNG. One pass fills
		// table[from] onwards from the entries that start at entry.
		DataInputStream stream = new DataInputStream(GameCore.class.getResourceAsStream(pack));
		for (int i = 0; i < entry; i++) {
			stream.skipBytes(stream.readInt());
		}
		// This loads table.length - from entries: buildingImages starting at slot 11 takes 19
		// entries, from 35 to 53.
		for (int i = from; i < table.length; i++) {
			byte[] data = new byte[stream.readInt()];
			stream.readFully(data);
			table[i] = Image.createImage(data, 0, data.length);
		}
		stream.close();
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		// Top-left anchoring puts the corner of the cut region exactly at (dx, dy).
		g.drawRegion(img, sx, sy, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
