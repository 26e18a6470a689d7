/*
 * Runs stage 0's resources through the real game classes on a MicroEmulator J2SE device. One test
 * boots GameMIDlet headlessly and checks the painted screen, key handling and unloading. The
 * others build GameCore or MapLoader directly to check sizes and values, spawned objects with
 * their shared stats and images, the per-screen index lists, camera pinning and the drawn view
 * pixel by pixel. Camera and stage state are static, so each test constructs a fresh GameCore
 * before reading them.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// Stage 0 through the game's own classes, on MicroEmulator's device.
public class GameTest {

	/**
	 * These are the expected ARGB values with full alpha, in the form getRGB and the screen data
	 * report them.
	 */
	static final int GREEN = 0xff3a8c3a, BROWN = 0xff8c5a2a, RED = 0xffd02020;

	@BeforeClass
	public static void device() {
		// The context offers a J2SE display, font manager and input method but no display
		// component or resources. Registering the device with DeviceFactory lets lcdui calls such
		// as Image.createImage run without a window.
		J2SEDevice device = new J2SEDevice();
		device.init(new EmulatorContext() {
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return null;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		DeviceFactory.setDevice(device);
	}

	@After
	public void stageZero() {
		GameCore.stageIndex = 0;
	}

	static MapLoader load(GameCore game) throws Exception {
		// Loads the stage without calling spawnPending, leaving the spawn to the tests that check
		// it.
		MapLoader map = new MapLoader();
		map.setGame(game);
		map.loadScript("/script0.bin");
		map.loadMap("/map0.bin");
		return map;
	}

	/// the colour of map point (x, y): the upper layer's cells lie on every 4th column from 1 and 3rd row from 1
	static int colourAt(int x, int y) {
		// For (80, 120): 80 / 16 = 5 and 5 % 4 = 1, while 120 / 16 = 7 and 7 % 3 = 1, so the
		// colour is BROWN.
		return x / 16 % 4 == 1 && y / 16 % 3 == 1 ? BROWN : GREEN;
	}

	static void assertView(Image view) {
		int[] rgb = new int[320 * 240];
		// A scanline stride of 320 puts pixel (x, y) at index y * 320 + x, which the message and
		// colourAt unpack.
		view.getRGB(rgb, 0, 320, 0, 0, 320, 240);
		for (int i = 0; i < rgb.length; i++) {
			assertEquals("pixel " + i % 320 + "," + i / 320, colourAt(MapLoader.cameraX + i % 320, MapLoader.cameraY + i / 320), rgb[i]);
		}
	}

	@Test
	public void startsStageZeroInMicroEmulator() throws Exception {
		// Runs the MIDlet from the system class loader with the device described in
		// device/game.xml, which the assertions below expect to give a 320 x 240 canvas.
		Headless.main(new String[] {"--appclassloader", "system", "--device", "device/game.xml", "GameMIDlet"});
		GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		GameCore game = midlet.game;
		assertEquals(320, game.getWidth());
		assertEquals(240, game.getHeight());
		assertEquals(480, MapLoader.getMapWidth());
		assertEquals(80, MapLoader.cameraX);
		assertEquals(120, MapLoader.cameraY);

		// The guard NPC stands at (100, 150), so at (20, 30) on the screen.
		DisplayComponent screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
		// MicroEmulator creates the screen image before it paints into it, on its own thread.
		int[] pixels = null;
		// Polls every 50 ms for up to 100 tries, about five seconds, until the guard's red pixel
		// shows at index 30 * 320 + 20.
		for (int t = 0; t < 100 && (pixels == null || pixels[30 * 320 + 20] != RED); t++) {
			Thread.sleep(50);
			pixels = screen.getDisplayImage() == null ? null : ((MutableImage) screen.getDisplayImage()).getData();
		}
		assertEquals(RED, pixels[30 * 320 + 20]);
		assertEquals(colourAt(80, 120), pixels[0]);

		// getKeyCode turns each game action into a key code that keyPressed maps back. Each press
		// moves the point 8 pixels, so the camera goes from (80, 120) to (88, 128).
		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		game.keyPressed(game.getKeyCode(Canvas.DOWN));
		assertEquals(88, MapLoader.cameraX);
		assertEquals(128, MapLoader.cameraY);

		MapObject first = game.objects[0];
		// destroyApp calls unload on the map, after which the test expects the game's object table
		// and the objects' images to be null.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertNull(game.objects);
		assertNull(first.images);
	}

	@Test
	public void loadsTheLevel() throws Exception {
		GameCore game = new GameCore();
		MapLoader map = load(game);
		assertEquals(480, MapLoader.getMapWidth());
		assertEquals(480, MapLoader.getMapHeight());
		assertEquals(326, map.objectData.length);
		assertEquals(326, game.objects.length);
		assertArrayEquals(new int[] {200, 300, 0}, map.objectData[2]);
		assertEquals(2, map.objectSubtypes[3]);
		assertEquals(2, map.getRegion(1).length);
		assertEquals(16, map.getRegion(1)[1][2]);
		// Point (83, 33) lies in the 16-pixel cell at column 5, row 2, whose tile the test expects
		// to be (2 * 3 + 5) % 8 = 3.
		assertEquals((2 * 3 + 5) % 8, MapLoader.tileAt(5 * 16 + 3, 2 * 16 + 1));

		// A resource stream may give fewer bytes than asked: a copy of MapLoader reads through one that gives one a call.
		ClassLoader trickle = new ClassLoader(GameTest.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only MapLoader is defined anew from its class file. Every other class, GameCore
				// included, comes from the parent, so the copy's setGame accepts the test's
				// GameCore while the copy keeps static fields of its own.
				if (!name.equals("MapLoader")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("MapLoader.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					// Caps every bulk read at one byte, so any read that assumes a full buffer
					// comes up short.
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, 1);
					}
				};
			}
		};
		Class copy = trickle.loadClass("MapLoader");
		Object slow = copy.newInstance();
		copy.getMethod("setGame", GameCore.class).invoke(slow, game);
		copy.getMethod("loadScript", String.class).invoke(slow, "/script0.bin");
		copy.getMethod("loadMap", String.class).invoke(slow, "/map0.bin");
		String[] read = {"scriptBytes", "tileLayers", "paletteBytes", "attributeMap"};
		for (int i = 0; i < read.length; i++) {
			Field mine = MapLoader.class.getDeclaredField(read[i]), its = copy.getDeclaredField(read[i]);
			mine.setAccessible(true);
			its.setAccessible(true);
			// Wrapping each value in a one-element array lets deepEquals compare arrays of any
			// dimension or element type by content.
			assertTrue(read[i], Arrays.deepEquals(new Object[] {mine.get(map)}, new Object[] {its.get(slow)}));
		}
	}

	@Test
	public void spawnsBuildingsNpcsAndItems() throws Exception {
		GameCore game = new GameCore();
		MapLoader map = load(game);
		map.spawnPending();
		MapObject[] o = game.objects;

		assertSame(game.buildingStats[0], o[0].stats);
		assertSame(map.getRegion(0), o[0].region);
		assertSame(GameCore.buildingOverlayImages[0], o[0].images[1]);
		assertSame(game.buildingStats[3], o[1].stats);
		assertNull(o[1].images[1]);
		assertSame(game.buildingStats[11], o[3].stats);
		assertEquals(2, o[3].subtype);
		assertSame(GameCore.buildingImages[12], o[3].images[0]);
		assertSame(GameCore.buildingOverlayImages[5], o[3].images[1]);

		assertEquals(4, o[4].getFrameCount(0));
		// The NPC's starting frame is random, but it must lie within the four frames of action 0.
		assertTrue(o[4].frame >= 0 && o[4].frame < 4);
		assertEquals(100, GameCore.objectStates[4][0]);
		assertEquals(150, GameCore.objectStates[4][1]);
		// Each NPC keeps its own image pair, unlike objects 1 and 2, which the next test finds
		// sharing theirs.
		assertNotSame(o[4].images, o[5].images);

		assertSame(game.itemStats[0], o[6].stats);
		assertSame(GameCore.itemOverlayImages[0], o[6].images[1]);
		assertSame(game.itemStats[8], o[7].stats);
		assertSame(GameCore.itemImages[8], o[7].images[0]);
		assertSame(GameCore.itemOverlayImages[5], o[7].images[1]);
		for (int i = 0; i < o.length; i++) {
			assertEquals(i < 8, o[i] != null && o[i].images[0] != null);
		}
	}

	@Test
	public void laterObjectsShareAndSecondSpawnDoesNothing() throws Exception {
		GameCore game = new GameCore();
		MapLoader map = load(game);
		map.spawnPending();
		assertSame(game.objects[1].frames, game.objects[2].frames);
		assertSame(game.objects[1].images, game.objects[2].images);
		assertEquals(0, map.objectKinds[8]);

		game.objects[0] = null;
		// A second spawnPending must leave the cleared slot empty rather than spawn object 0
		// again.
		map.spawnPending();
		assertNull(game.objects[0]);
	}

	@Test
	public void stageEightGivesKindOneTheSharedRow() throws Exception {
		GameCore game = new GameCore();
		MapLoader map = load(game);
		// stageIndex is switched after the script is read, so only the spawn sees stage 8.
		GameCore.stageIndex = 8;
		map.spawnPending();
		assertSame(game.buildingStats[11], game.objects[0].stats);
		assertSame(game.buildingStats[3], game.objects[1].stats);
	}

	@Test
	public void indexesObjectsByScreen() throws Exception {
		MapLoader map = new GameCore().map;
		assertArrayEquals(new int[] {0, 1, 3}, map.triggerIndexes[0]);
		assertArrayEquals(new int[] {2}, map.triggerIndexes[1]);
		assertArrayEquals(new int[] {4}, map.npcIndexes[0]);
		assertArrayEquals(new int[] {5}, map.npcIndexes[1]);
		assertArrayEquals(new int[] {6}, map.itemIndexes[0]);
		assertArrayEquals(new int[] {7}, map.itemIndexes[1]);
		assertArrayEquals(new int[] {0, 1, 3}, map.layerObjects[0][0]);
		assertArrayEquals(new int[] {7}, map.layerObjects[1][1]);
		assertArrayEquals(new int[] {2, 5, 7}, map.layerObjects[1][2]);
		// All but three of the 326 records land in layer 2 of screen row 0.
		assertEquals(326 - 3, map.layerObjects[0][2].length);
	}

	@Test
	public void followsThePointAndDrawsTheView() throws Exception {
		new GameCore();
		MapLoader.updateCamera(240, 200);
		assertEquals(80, MapLoader.cameraX);
		assertEquals(80, MapLoader.cameraY);
		MapLoader.clampCamera();
		Image view = Image.createImage(320, 240);
		MapLoader.render(view.getGraphics(), 0, 0);
		assertView(view);
	}

	@Test
	public void pinsTheCameraAtEachEdge() throws Exception {
		new GameCore();
		// An x from 0 to 176 pins cameraX at 16, since 176 - 160 = 16, and 177 gives 17. From 304
		// on it stays at 144 = 480 - 16 - 320, and y pins likewise at 0 and at 240 = 480 - 240.
		int[][] cases = {
			// x, y, cameraX, cameraY
			{0, 0, 16, 0}, {175, 119, 16, 0}, {176, 120, 16, 0}, {177, 121, 17, 1},
			{303, 359, 143, 239}, {304, 360, 144, 240}, {479, 479, 144, 240},
		};
		for (int i = 0; i < cases.length; i++) {
			MapLoader.updateCamera(cases[i][0], cases[i][1]);
			assertEquals("x " + cases[i][0], cases[i][2], MapLoader.cameraX);
			assertEquals("y " + cases[i][1], cases[i][3], MapLoader.cameraY);
		}
		// These values are set directly, outside both ranges, to show clampCamera pulling them
		// back to 16 and 240.
		MapLoader.cameraX = -40;
		MapLoader.cameraY = 999;
		MapLoader.clampCamera();
		assertEquals(16, MapLoader.cameraX);
		assertEquals(240, MapLoader.cameraY);
	}

	@Test
	public void drawsAViewThatWrapsAroundTheBackBuffer() throws Exception {
		new GameCore();
		Image view = Image.createImage(320, 240);
		// From (80, 120) the view scrolls a few pixels at a time to (136, 204): it then straddles
		// both the right and the bottom edge of the 336 x 256 buffer.
		for (int step = 1; step <= 14; step++) {
			// The last step ends at 240 + 14 * 4 - 160 = 136 and 240 + 14 * 6 - 120 = 204, and
			// every step is rendered into the same view.
			MapLoader.updateCamera(240 + step * 4, 240 + step * 6);
			MapLoader.render(view.getGraphics(), 0, 0);
		}
		assertEquals(136, MapLoader.cameraX);
		assertEquals(204, MapLoader.cameraY);
		assertView(view);
	}

	@Test
	public void looksUpTiles() throws Exception {
		new GameCore();
		// Off the left or top the tests expect 0. Past the right or bottom edge the map wraps, so
		// (512, 16) reads the same cell as (32, 16), column 2, row 1.
		assertEquals(0, MapLoader.tileAt(-5, 16));
		assertEquals(0, MapLoader.tileAt(16, -5));
		assertEquals((1 * 3 + 2) % 8, MapLoader.tileAt(480 + 2 * 16, 16));
		assertEquals((1 * 3 + 2) % 8, MapLoader.tileAt(2 * 16, 480 + 16));
	}

	@Test
	public void unloadsTheLevel() throws Exception {
		GameCore game = new GameCore();
		MapObject last = game.objects[7];
		game.map.unload();
		assertNull(game.objects);
		assertNull(game.map.objectData);
		// unload clears the references held by each object as well as the loader's own tables.
		assertNull(last.images);
		assertNull(last.frames);
	}
}
