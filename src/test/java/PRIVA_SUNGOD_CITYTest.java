/*
 * Checks the sketch in two ways. start() launches a real sketch window. The mouse, key, click,
 * seed and grow helpers post input events to it, and await() polls its fields until the draw loop
 * has handled them. rules() builds a bare sketch with settings, mesh, grid and unit list in place,
 * so placement methods can be called directly and synchronously. Each started sketch is kept in s,
 * and stop() halts it after every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Job tests run the sketch as main does (under Xvfb) and drive it with posted events;
// rule tests call the sketch's methods on a sketch that is not started.
public class PRIVA_SUNGOD_CITYTest {

	/**
	 * The sketch writes its captures under this directory, and the tests read them back from
	 * CAPTURE.
	 */
	static final File SKETCH = new File("target/sketch").getAbsoluteFile();
	static final File CAPTURE = new File(SKETCH, "capture");

	PRIVA_SUNGOD_CITY s;

	void start() throws Exception {
		// The capture folder is emptied first, so any file found later was written by this test;
		// the picture count in keysGAndASavePictures relies on that.
		for (File f : CAPTURE.exists() ? CAPTURE.listFiles() : new File[0]) f.delete();
		s = new PRIVA_SUNGOD_CITY();
		PApplet.runSketch(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc",
			"--sketch-path=" + SKETCH, "PRIVA_SUNGOD_CITY" }, s);
		// Waiting past frame 2 means setup has finished, so fields such as mesh, font and unitlist
		// are filled before a test reads them.
		await(() -> s.frameCount > 2);
	}

	@AfterEach
	void stop() {
		if (s != null) {
			// Stopping the loop and the animation thread, then hiding the surface, keeps a
			// finished sketch from drawing on while the next test starts its own.
			s.noLoop();
			s.getSurface().stopThread();
			s.getSurface().setVisible(false);
		}
	}

	void await(BooleanSupplier done) throws Exception {
		// Polls every 20 ms for up to 60 seconds and fails the test on timeout; it returns at once
		// if the condition already holds.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	void frames() throws Exception {
		int f = s.frameCount;
		// Posted events are handled between frames, so waiting two frames (for example from 10
		// until frameCount reaches 12) lets at least one whole frame start after the post.
		await(() -> s.frameCount > f + 1);
	}

	void mouse(int action, int x, int y, int button) {
		// Modifiers are 0 and the click count is 1, so these events are plain, unmodified single
		// events.
		s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
	}

	// a user's click comes after the move that brings the mouse there
	void click(int x, int y, int button) {
		mouse(MouseEvent.MOVE, x, y, button);
		mouse(MouseEvent.CLICK, x, y, button);
	}

	void key(int action, char k, int code) {
		s.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, code));
	}

	void type(char k) throws Exception {
		// For letters, the key code equals the uppercase character, which is what a real keyboard
		// press reports.
		key(KeyEvent.PRESS, k, Character.toUpperCase(k));
		key(KeyEvent.RELEASE, k, Character.toUpperCase(k));
		frames();
	}

	// click on seed cell (x, y), y counted from the bottom row as drawSeed() draws it
	void seed(int x, int y, int times) {
		int gs = s.getgridsize();
		// Example with gs = 20 and ny = 20: cell (2, 3) is clicked at pixel (50, 330), the centre
		// of the cell drawn four rows from the bottom.
		for (int i = 0; i < times; i++) click(x * gs + gs / 2, (s.ny - 1 - y) * gs + gs / 2, PConstants.LEFT);
	}

	void grow(int nunits) throws Exception {
		s.nunits = nunits;
		// A right click starts growing. The wait then holds until mode is 1 and at least one
		// window is open.
		click(10, 10, PConstants.RIGHT);
		await(() -> s.mode == 1 && s.nopen > 0);
	}

	@Test
	void startReadsSettingsLoadsFontsAndShowsSeedGrid() throws Exception {
		start();
		assertEquals(17, s.connectSet);
		assertEquals(17, s.connectMode);
		assertNotNull(s.font);
		assertNotNull(s.pause.font2);
		assertEquals(s.displayWidth - 16, s.width);
		assertTrue(s.seedmode);
		assertEquals(s.nx + 1, s.mesh.length);
	}

	@Test
	void seedEditing() throws Exception {
		start();
		int gs = s.getgridsize();
		seed(2, 3, 2);
		// Two clicks leave height 2, but nz + 1 clicks end at nz - 1, so repeated clicks do not
		// simply keep adding height.
		seed(5, 0, s.nz + 1);
		// Clicks made while Shift is held mark the cell -1, a restricted cell.
		key(KeyEvent.PRESS, (char) PConstants.CODED, PConstants.SHIFT);
		seed(4, 3, 2);
		key(KeyEvent.RELEASE, (char) PConstants.CODED, PConstants.SHIFT);
		mouse(MouseEvent.MOVE, 6 * gs + 2, (s.ny - 4) * gs + 2, PConstants.LEFT);
		mouse(MouseEvent.PRESS, 6 * gs + 2, (s.ny - 4) * gs + 2, PConstants.LEFT);
		// The press cell (6) stays 0, while the dragged-over cells 7 and 8 become 1.
		for (int x = 7; x <= 8; x++) mouse(MouseEvent.DRAG, x * gs + 2, (s.ny - 4) * gs + 2, PConstants.LEFT);
		mouse(MouseEvent.RELEASE, 8 * gs + 2, (s.ny - 4) * gs + 2, PConstants.LEFT);
		// outside the grid: right of it, and just below it
		click(s.nx * gs + 1, s.height - 1, PConstants.LEFT);
		click(gs / 2, s.ny * gs + 1, PConstants.LEFT);
		frames();
		assertEquals(2, s.mesh[2][3]);
		assertEquals(s.nz - 1, s.mesh[5][0]);
		assertEquals(-1, s.mesh[4][3]);
		assertArrayEquals(new byte[] { 0, 1, 1 }, new byte[] { s.mesh[6][3], s.mesh[7][3], s.mesh[8][3] });
		assertEquals(0, s.mesh[0][0]);
		assertTrue(s.seedmode);
	}

	@Test
	void growingBuildsSeedColumnsThenUnitsOffRestrictedCells() throws Exception {
		start();
		seed(3, 3, 3);
		// Restricting the right half means every unit built must stand at x <= nx / 2.
		for (int x = s.nx / 2; x < s.nx; x++) {
			for (int y = 0; y < s.ny; y++) s.mesh[x][y] = -1;
		}
		click(10, 10, PConstants.RIGHT);
		await(() -> s.unitlist.size() >= 15);
		assertFalse(s.seedmode);
		// Seed cell (3, 3) appears at grid (4, 4), one step up in each axis, as a column from z =
		// 1 to the clicked height of 3.
		for (int z = 1; z <= 3; z++) assertEquals(1, s.grids.get(4, 4, z));
		for (int i = 0; i < 15; i++) {
			assertTrue(((PRIVA_SUNGOD_CITY.SGCell) s.unitlist.get(i)).cell.x <= s.nx / 2);
		}
	}

	@Test
	void privacyOpensWindowsOnceUnitsStand() throws Exception {
		start();
		grow(8);
		assertEquals(8, s.unitlist.size());
	}

	@Test
	void modeButtonsToggle() throws Exception {
		start();
		click(10, 10, PConstants.RIGHT);
		mouse(MouseEvent.MOVE, 50, 14, PConstants.LEFT);
		frames();
		assertEquals(s.viewmode.highlightcolor, s.viewmode.currentcolor);
		// Clicks at x = 50, 150, 250 and 350 toggle the four buttons. With pause checked the unit
		// count stays still, and with connect checked connectMode becomes 0.
		for (int x = 50; x < 400; x += 100) click(x, 14, PConstants.LEFT);
		frames();
		assertTrue(s.viewmode.check && s.connect.check && s.colorful.check && s.pause.check);
		assertEquals(0, s.connectMode);
		int units = s.unitlist.size();
		frames();
		assertEquals(units, s.unitlist.size());
		// Unchecking connect and pause brings connectMode back to 17 and lets growth resume.
		click(150, 14, PConstants.LEFT);
		click(350, 14, PConstants.LEFT);
		await(() -> s.unitlist.size() > units);
		assertEquals(17, s.connectMode);
	}

	@Test
	void keyVTogglesSightLines() throws Exception {
		start();
		type('v');
		assertTrue(s.vline);
		type('v');
		assertFalse(s.vline);
	}

	@Test
	void keySWritesUnitCentres() throws Exception {
		start();
		grow(5);
		type('s');
		// The file name carries the unit count, here 5, and each line holds one unit's centre in
		// list order.
		List<String> lines = Files.readAllLines(new File(CAPTURE, "PRIVA_SUNGOD_CITY5.txt").toPath());
		assertEquals(5, lines.size());
		PRIVA_SUNGOD_CITY.SGCell c = (PRIVA_SUNGOD_CITY.SGCell) s.unitlist.get(4);
		assertEquals(c.center.x + "," + c.center.y + "," + c.center.z, lines.get(4));
	}

	@Test
	void keysGAndASavePictures() throws Exception {
		start();
		grow(1);
		type('g');
		assertEquals(s.width, s.loadImage(new File(CAPTURE, "PRIVA_SUNGOD_CITY1.jpg").getPath()).width);
		// Pressing 'a' twice brackets a run of saved frames; once it ends, the file count stops
		// rising.
		type('a');
		frames();
		type('a');
		int pictures = CAPTURE.list().length;
		assertTrue(pictures >= 3);
		frames();
		assertEquals(pictures, CAPTURE.list().length);
	}

	@Test
	void keyTExportsDxfAndPointList() throws Exception {
		start();
		grow(1);
		PRIVA_SUNGOD_CITY.SGCell unit = (PRIVA_SUNGOD_CITY.SGCell) s.unitlist.get(0);
		// The export waits until the unit's life passes 254.
		await(() -> unit.life > 254);
		type('t');
		await(() -> !s.record);
		String dxf = Files.readString(new File(CAPTURE, "PRIVA_SUNGOD_CITY1-0.dxf").toPath());
		assertTrue(dxf.startsWith("0\nSECTION\n2\nENTITIES\n") && dxf.endsWith("0\nENDSEC\n0\nEOF\n"));
		// Faces appear on layers 0 and 2 and on the layer numbered by the unit's sun hours.
		assertTrue(dxf.contains("3DFACE\n8\n0\n") && dxf.contains("3DFACE\n8\n2\n"));
		assertTrue(dxf.contains("3DFACE\n8\n" + unit.sunhours + "\n"));
		assertEquals(1, Files.readAllLines(new File(CAPTURE, "PRIVA_SUNGOD_CITY1-0.txt").toPath()).size());
		frames();
		assertFalse(s.record);
	}

	// -- rules, on a sketch that is not started

	PRIVA_SUNGOD_CITY rules() {
		PRIVA_SUNGOD_CITY r = new PRIVA_SUNGOD_CITY();
		r.SetSolarSettings();
		r.unitlist = new java.util.ArrayList();
		// The mesh size nx + 1 by ny + 1 matches what startup builds, as the mesh.length check
		// above shows.
		r.mesh = new byte[r.nx + 1][r.ny + 1];
		r.grids = r.new SGGrid(r.nx, r.ny, r.nz);
		return r;
	}

	@Test
	void readsettingReadsNineLinesInOrder() {
		PRIVA_SUNGOD_CITY r = new PRIVA_SUNGOD_CITY();
		r.sketchPath();
		// Zeroing the fields first means each expected value had to come from readsetting.
		r.nx = r.ny = r.nz = r.nunits = r.mindaylight = 0;
		r.ca = r.safe = r.delta = 0;
		r.readsetting();
		assertArrayEquals(new float[] { 17, 4, 30, 20, 25, 200, 0.05f, 60, 200 }, new float[] {
			r.connectSet, r.mindaylight, r.nx, r.ny, r.nz, r.nunits, r.delta, r.ca, r.safe });
	}

	@Test
	void isAvailableFollowsConnectMode() {
		PRIVA_SUNGOD_CITY r = rules();
		r.grids.set(5, 5, 3, (byte) 1);
		r.connectMode = 0;
		assertTrue(r.grids.isAvailable(10, 10, 8));
		assertFalse(r.grids.isAvailable(5, 5, 3));
		// Restricting mesh (9, 9) blocks grid (10, 10, 1), the same one-step offset as seeding.
		r.mesh[9][9] = -1;
		assertFalse(r.grids.isAvailable(10, 10, 1));
		for (int mode : new int[] { 1, 16, 17 }) {
			r.connectMode = mode;
			assertTrue(r.grids.isAvailable(12, 12, 1));
			assertFalse(r.grids.isAvailable(12, 12, 3));
			assertTrue(r.grids.isAvailable(5, 5, 4));
			// A cell beside the block at the same height is refused only in mode 16; a cell beside
			// it one level lower is refused only in mode 1.
			assertEquals(mode != 16, r.grids.isAvailable(6, 5, 3));
			assertEquals(mode != 1, r.grids.isAvailable(6, 5, 2));
		}
	}

	@Test
	void unitInAnothersSunPathTakesItsHours() {
		PRIVA_SUNGOD_CITY r = rules();
		assertEquals(1, r.StepInduction(r.new iVector3(10, 10, 1)));
		PRIVA_SUNGOD_CITY.SGCell a = (PRIVA_SUNGOD_CITY.SGCell) r.unitlist.get(0);
		int hours = a.getSunhours();
		r.mindaylight = hours;
		// This unit would cut a's hours below mindaylight, so it is refused and a keeps its hours.
		// Once mindaylight drops to 1 the same unit is placed and takes some of a's hours.
		assertEquals(0, r.StepInduction(r.new iVector3(10, 9, 2)));
		assertEquals(1, r.StepInduction(r.new iVector3(10, 15, 1)));
		assertEquals(hours, a.getSunhours());
		r.mindaylight = 1;
		assertEquals(1, r.StepInduction(r.new iVector3(10, 9, 2)));
		assertTrue(a.getSunhours() < hours);
	}

	@Test
	void checkClosesWindowsThatLookAtEachOther() {
		PRIVA_SUNGOD_CITY r = rules();
		PRIVA_SUNGOD_CITY.SGCell c = r.new SGCell(r.new iVector3(5, 10, 1));
		PRIVA_SUNGOD_CITY.SGCell near = r.new SGCell(r.new iVector3(7, 10, 1));
		r.unitlist.add(c);
		r.unitlist.add(near);
		c.opening = r.West;
		near.opening = r.East;
		// Check fails when near opens West, whether c opens West or East. It passes when near has
		// no opening (-1) or stands more than safe away along x.
		assertTrue(r.check(c));
		near.opening = r.West;
		assertFalse(r.check(c));
		c.opening = r.East;
		near.opening = r.East;
		assertFalse(r.check(c));
		near.opening = -1;
		assertTrue(r.check(c));
		near.opening = r.West;
		near.center.x = c.center.x + r.safe + 1;
		assertTrue(r.check(c));
	}
}
