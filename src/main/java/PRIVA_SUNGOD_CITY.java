/*
 * A Processing sketch that grows a random 3D cluster of cube units on an nx by ny by nz grid,
 * accepting each new unit only if every unit keeps enough sunlit hours and no two open windows
 * face each other at close range. In seed mode the user paints column heights into the 2D mesh; a
 * right-click turns those columns into units and switches draw() to induction. Each induction
 * frame draws one random available grid cell, recomputes hourly shadows for all units through
 * UpdateSunshadow, and passes the candidate to check() before adding it to unitlist and marking
 * grids. Once nunits units exist, every unit gets a random opening and later frames re-test one
 * random unit's opening per frame. The global fields unitlist, grids, mesh, candidate and the mode
 * flags are shared by all methods, and keys and buttons drive capture to image, point-list and DXF
 * files.
 */
import java.io.PrintWriter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class PRIVA_SUNGOD_CITY extends PApplet {

/**
 * Used as the file-name prefix for every capture written under capturepath.
 */
String  apptitle = "PRIVA_SUNGOD_CITY";
String  capturepath = "capture";

/**
 * Grid dimensions; readsetting() can replace them before mesh and grids are sized.
 */
int nx = 30;
int ny = 20;
int nz = 25;
/**
 * Growth stops once unitlist reaches this many units.
 */
int nunits = 200;
/**
 * In free mode new cells are limited to heights up to zmax + fz.
 */
int fz = 5;
/**
 * A unit counts as sunlit only with at least this many hours whose sunshadow entry is zero.
 */
int mindaylight = 4;
/**
 * Bit flags: 1 allows same-level side neighbours as support, 16 allows side neighbours one level
 * up or down, and 0 means free placement; setup() replaces this with connectSet.
 */
int connectMode = 1+16;
int connectSet = 0;

int cellColor;
int babyColor;
int baseColor;
int seedColor;
int restrictColor;
int openColor;

/**
 * Degrees; another open unit inside this half-angle of a view direction blocks the opening,
 * compared through cos(ca).
 */
float ca = 60; //angle of privacy
float cubesize = 20.0f;
/**
 * Distance beyond which check() ignores other units; also the length of the drawn view line, and
 * readsetting() can override it.
 */
float safe = cubesize * 10.0f;
float delta = 0.05f;   //rotation speed
float szoom = 0.7f;
/**
 * Rebuilt each induction frame as the midpoint of the tallest and the mean unit height.
 */
int zmax = 0;

float depth = 400.0f; //for DebugSolarPosition

float azimuth = 0.0f;

/**
 * Raw list of SGCell, cast on every get; index order is the order units were accepted.
 */
ArrayList unitlist;
/**
 * Most recent cell put through StepInduction, drawn translucent each frame.
 */
SGCell candidate;
SGGrid grids;
/**
 * Seed heights per column: a positive value seeds that many layers, -1 blocks the column, 0 is
 * empty; indexed from 0 while grid coordinates start at 1.
 */
byte mesh[][];

PFont font;
ModeButton viewmode,connect,colorful,pause;

public void settings() {
	// P3D is needed for the 3D transforms, lights and boxes used in induction.
	size(displayWidth - 16, displayHeight - 64, P3D );
}

public void setup() {

	// All later color() calls use hue 0..360 and saturation, brightness and alpha 0..100.
	colorMode( HSB, 360, 100, 100, 100 );

	// Grid cell colors
	cellColor 	= color(98, 80, 100);
	babyColor 	= color(174, 100, 100);
	baseColor 	= color(35, 10, 60);      // base plane
	seedColor 	= color(120,90,90);       //cell [X, Y] set
	restrictColor= color(200,90,90);
	openColor   = color(60,100,100);      // plane of opening

	font = loadFont("MS-PGothic-20.vlw");

	// Must run before mesh and grids are allocated, because it can change nx, ny and nz.
	readsetting();

	connectMode = connectSet;

	// One slot larger than needed in each direction; only indices 0..nx-1 and 0..ny-1 are edited.
	mesh = new byte[nx+1][ny+1]; // nx*ny grid for settings of initial seeds


	int buttoncolor = color( 102 );
	int highlightcolor = color ( 51 );
	viewmode = new ModeButton(  5, 5, 90, 18, buttoncolor, highlightcolor, "Fly", "Site");
	connect = new ModeButton( 105, 5, 90, 18, buttoncolor, highlightcolor, "Free", "Conneection");
	colorful = new ModeButton( 205, 5, 90, 18, buttoncolor, highlightcolor, "Gradation", "Color" );
	pause = new ModeButton( 305, 5, 90, 18, buttoncolor, highlightcolor, "Continue", "Pause");

  	// Must run before any SGCell is built, since the constructors read solar[].
  	SetSolarSettings();

	//SGcity

	grids = new SGGrid( nx, ny,nz);

	unitlist = new ArrayList();
	// Placeholder candidate so draw() has something to display before the first step.
	candidate = new SGCell();

	seedmode = true;
	counter = 0;
}

/**
 * While true, draw() shows the 2D seed editor instead of the 3D scene.
 */
boolean seedmode = true;
boolean vline = false;

/**
 * 0 while growing; set to 1 after initPrivacity so later frames only re-test openings.
 */
int mode = 0;
/**
 * Count of units with an opening, recomputed in drawInduction and shown in the index board.
 */
int nopen = 0;
// Main draw loop

public void draw() {

 	if (seedmode == true) {
    	drawSeed();
  	} else {
    	drawInduction();
  	}
}

/**
 * Runs one induction frame: optional captures, lighting, index board and buttons, camera, one
 * simulation step, then all units and the base plane.
 */
public void drawInduction() {
	autocaptureimage();

	// record is set by the 't' key or by autocapture; the point file is named from unit count and
	// counter.
	if (record == true) {
		savepoint( capturepath + "/" + apptitle + unitlist.size() + "-" + counter + ".txt" );
	}

 	// Direction of the light0
	lights();
	// The light position is given in model coordinates and converted to screen axes by l2r.
	PVector lightd = l2r(new PVector(-200, -100, 1000 ));
	pointLight(0.0f, 0.0f, 50.0f, lightd.x, lightd.y, lightd.z );

	background(128);

	//Index Board
	textFont(font);
	fill(255);
	textAlign(RIGHT, TOP);

	String S1 = "";
	String S2 = "";
	// With pause on and openings assigned, the board reads for example "...12/200": ellipsis, open
	// count, unit count.
	if (pause.check == true) S1 = "...";
	if (mode > 0) 		    	S2 = nopen + "/";
	text(  S1 + S2 + unitlist.size() , width-2, 2 );
	stroke(255);

	// Buttons are drawn before any camera transform so they stay in screen space.
	update( mouseX, mouseY );

	//==================

	if (record == true) {
		// While recording, the camera transforms and the simulation step are skipped, so that
		// frame captures units at their model-space centers.
		dxf = (RawDXF) createGraphics(width, height, "processing.dxf.RawDXF", capturepath + "/" + apptitle + unitlist.size() + "-" + counter + ".dxf" );
		beginRaw( dxf );
	} else {

		if (viewmode.check == true) {
			translate(width/2, height/2, cubesize*nz*0.6f);
			rotateX(-PI/5);

			// Azimuth comes from frameCount, so the orbit angle keeps moving with the frame count.
			azimuth = frameCount * delta;
			rotateY( azimuth );
			scale( szoom );
		} else {
			PVector lastcenter = l2r(new PVector( width * 0.5f, -height * .4f, -cubesize * nz * 1));
			translate(lastcenter.x, lastcenter.y, lastcenter.z);
			rotateX(-PI/5);
		}

		// Step the simulation only if it isn't paused.
		if (isFinish() == false && pause.check == false) {
			StepInduction();
		} else if (isFinish() == true) {
			if (mode == 0 ) {
				initPrivacity();
				mode = 1;
			} else {
				if (pause.check == false) {
					// random(n) gives a float in [0, n), so truncation yields an index from 0 to
					// size-1.
					int tgtd = PApplet.parseInt(random(unitlist.size()));
					privacity(tgtd);
				}
			}
		}
	}

  //Display cells
	int zm = 0;
	// zmax example: heights 2, 4, 6 give max 6 and integer mean 4, so zmax = (6 + 4) / 2 = 5.
	zmax = 0;
	nopen = 0;
	for (int i = 0; i < unitlist.size(); i++) {
		SGCell cntdata = (SGCell) unitlist.get(i);
		cntdata.display(vline);
		zm +=  cntdata.cell.z;
		zmax = max(zmax, cntdata.cell.z );

		if (cntdata.opening >= 0) nopen += 1;

	}
	// The guard avoids dividing by zero before any unit exists.
	if (unitlist.size() > 0) {
		zmax = (zmax + zm / unitlist.size()) / 2;
	} else {
		zmax /= 2;
   	}

	// The recorded frame adds a thin base on layer 0, closes the DXF and clears record, so exactly
	// one frame goes to the file.
	if (record == true) {
		dxf.setLayer( 0 );
		box( cubesize*(nx+1), cubesize*(ny+1), 0.1f);

		endRaw();
		dxf = null;
		record = false;   // Stop recording to the file
	} else {
		fill( 60,50,100,50);
	  	candidate.display(false);

	    //Base plane

    	fill( baseColor );
    	if (record == true ) dxf.setLayer( 0 );
    	// The base is flat in screen x-z because screen y is the vertical axis after l2r.
    	box( cubesize*(nx+1), 0.1f, cubesize*(ny+1) );
  	}

	captureimage();
}


// Draw the update mode button
public void update(int x, int y) {
	// locked is the sketch-wide flag Button.pressed sets; when set, hover recolouring is skipped
	// for one frame and the flag is cleared.
	if ( locked == false ) {
		viewmode.update();
		connect.update();
		colorful.update();
		pause.update();
	} else {
		locked = false;
	}

	//Button Configration
	if  (connect.check == true) {
		connectMode = 0;
	} else {
		connectMode = 1;
		connectMode = 16;
		connectMode = 17;
		connectMode = connectSet;
	}

	//Draw
	viewmode.display();
	connect.display();
	colorful.display();
	pause.display();

}

// Mouse event functions
public void mouseClicked() {
	// Right-click ends seed mode and tests every seeded layer as a cell; z is the outer loop, so
	// each layer across the grid is tried before the layer above it is.
	if (seedmode == true) {
		if (mouseButton == RIGHT) {
			seedmode = false;

			for (int ppz = 0; ppz < nz; ppz++) {
				for (int ppy = 0; ppy < ny; ppy++) {
					for (int ppx = 0; ppx < nx; ppx++) {
						if (mesh[ppx][ppy] > ppz) {
              				// Grid coordinates are 1-based, so mesh value 3 at column (0,0) tests
              				// (1,1,1), (1,1,2) and (1,1,3); sun and privacy checks can still
              				// reject any of them.
              				StepInduction( new iVector3( ppx+1, ppy+1,ppz+1));
						}
		            }
	          	}
	      	}

	    } else {
	    	int gridsize = getgridsize();
			int posx = mouseX / gridsize;
		  	// Screen y is flipped so row 0 is at the bottom: with gridsize 30 and ny 20, mouseY
		  	// 599 gives 0, mouseY 300 gives 9, and mouseY 0 gives 20, which the bounds test
		  	// rejects.
		  	int posy = floor(map(mouseY, gridsize*ny-1, 0, 0, ny));

			// ignore clicks outside the seed grid
			if (posx >= nx || posy < 0 || posy >= ny) {
				return;
			}

		 	// Shift-click lowers a column to at least -1 (blocked); a plain click raises it to at
		 	// most nz - 1.
		 	if (keyPressed == true && keyCode == SHIFT) {
 	  			mesh[posx][posy] --;
		 	 	if (mesh[posx][posy] < -1) {
		 	 		mesh[posx][posy] = -1;
		 		 }
		  	} else {
		  		mesh[posx][posy] ++;
				if (mesh[posx][posy] >= nz) {
		        	mesh[posx][posy] = (byte) (nz-1);
		      	}
		  	}
	   	}
	} else {

		// After seeding, a click toggles only the first button found under the pointer.
		if (viewmode.over() == true) {
			viewmode.check = !viewmode.check;
		} else if (connect.over() == true) {
			connect.check = !connect.check;
		} else if (colorful.over() == true) {
			colorful.check = !colorful.check;
		} else if (pause.over() == true) {
			pause.check = !pause.check;
		}

	}
}

/**
 * Dragging edits each column once when the pointer enters it, using the same rules as a click.
 */
public void mouseDragged() {

	if (seedmode == true) {
		if ( mouseButton == LEFT ) {

			int gridsize = getgridsize();
			int ppx = pmouseX / gridsize;
			int ppy = (int) map(pmouseY, gridsize*ny-1, 0, 0, ny);

			int posx = floor(mouseX / (float) gridsize);
			int posy = floor(map(mouseY, gridsize*ny-1, 0, 0, ny));

			// Staying inside the previous frame's cell changes nothing, so a slow drag does not
			// keep adding heights.
			if (posx == ppx && posy == ppy) {
				return;
			} else {
				// ignore drags outside the seed grid
				if (posx < 0 || posx >= nx || posy < 0 || posy >= ny) {
					return;
				}
				if (keyPressed == true && keyCode == SHIFT) {
	 	  			mesh[posx][posy] --;
			 	 	if (mesh[posx][posy] < -1) {
			 	 		mesh[posx][posy] = -1;
			 		 }
			  	} else {
			  		mesh[posx][posy] ++;
					if (mesh[posx][posy] >= nz) {
			        	mesh[posx][posy] = (byte) (nz-1);
			      	}
			  	}
			}
		}
	}
}



//x,y,z -> x,-z,-y
public PVector l2r(PVector p ) {
	// Model space uses x east, y north, z up; Processing screen space has y down, so for example
	// (1, 2, 3) becomes (1, -3, -2).
	return new PVector(p.x, -p.z, -p.y);
}
//-- ModeButton ---------------------------------------------------------------------------------

boolean locked = false;
int currentcolor;

/**
 * Hover-coloured button; the hit test comes from over(), which ModeButton overrides with a
 * rectangle test.
 */
class Button {
	int x, y;
	int size;
	int basecolor, highlightcolor;
	int currentcolor;
	boolean over = false;
	boolean pressed = false;
	String title;

	public void update() {
		if (over()) {
			currentcolor = highlightcolor;
		} else {
			currentcolor = basecolor;
		}
	}

	/**
	 * Sets the sketch-wide locked flag as a side effect, which update() reads and clears.
	 */
	public boolean pressed() {
		if (over) {
			locked = true;
			return true;
		} else {
	 		locked = false;
	  		return false;
		}
	}

	public boolean over() {
		return true;
	}

	/**
	 * Edges count as inside, so a point exactly on the border is a hit.
	 */
	public boolean overRect(int x, int y, int width, int height) {
	  if (mouseX >= x && mouseX <= x+width && 	mouseY >= y && mouseY <= y+height) {
	    return true;
	  } else {
	    return false;
	  }
	}

  	/**
  	 * Inside means strictly closer than half the diameter, which uses integer division.
  	 */
  	public boolean overCircle(int x, int y, int diameter) {
		float disX = x - mouseX;
		float disY = y - mouseY;
		if (sqrt(sq(disX) + sq(disY)) < diameter/2 ) {
	 	 return true;
		} else {
			return false;
		}
	}
}


/**
 * Two-state toggle: mouseClicked flips check, and display() shows true_text when check is set, for
 * example "Fly" for viewmode.
 */
class ModeButton extends Button {

  	int xsize,ysize;
	String true_text,false_text;
	boolean check = false;
  	PFont font2;

	ModeButton( int xx, int yy, int xl, int yl, int bc, int hc, String mode1, String mode2) {
		x = xx;
		y = yy;
		xsize= xl;
		ysize = yl;
		basecolor = bc;
		highlightcolor = hc;
    	currentcolor = basecolor;
		true_text = mode1;
		false_text = mode2;
	    check = false;

	    font2 =  loadFont("MS-PGothic-12.vlw");
	}

	@Override
	public boolean over() {
		// Also stores the result in the inherited over field that pressed() reads.
		if ( overRect(x, y, xsize, ysize) ) {
			over = true;
			return true;
		} else {
			over = false;
			return false;
		}
	}

	public void display() {
  		stroke(255);
		fill(currentcolor);
  		rect(x, y, xsize, ysize );

		textFont( font2 );
		textAlign( CENTER,CENTER);
  		stroke(0);
		fill(255);
		if ( check == true) {
			text(true_text, x + xsize/2, y + ysize /2 );
		} else {
	  		text(false_text, x + xsize/2, y + ysize /2 );
		}
	}
}


// -- Image caputure ---------------------------------------------------------------------------------

boolean record = false;
boolean capture = false;
boolean autocapture = false;
/**
 * Frames between automatic captures.
 */
int interval = 600;
/**
 * Counts induction frames only while autocapture is on, and also tags recorded file names.
 */
int counter = 0;
RawDXF dxf;

/**
 * 's' writes the point list, 'a' toggles a screenshot every frame, 'g' saves one screenshot, 't'
 * records the next frame to DXF, 'v' toggles view lines.
 */
public void keyPressed() {
	if (key == 's') {
		savepoint( capturepath + "/" + apptitle + unitlist.size() + ".txt" );
	}
	if (key == 'a') {
    	capture = !capture;
  	}
  	if (key == 'g') {
		saveimage( capturepath + "/" + apptitle + unitlist.size() + ".jpg" );
  	}
  	if (key == 't') {
	    record = true;
	}
	if (key == 'v') {
		vline = !vline;
	}
}

public void autocaptureimage() {
	if ( autocapture == true) {
		// Post-increment fires when counter was 0, interval, 2*interval and so on; the first
		// capture is named with 1 because counter is already incremented.
		if ( counter++ % interval == 0 ) {
			// Setting record here makes the same frame also write the point file and the DXF.
			record = true;
			saveimage( capturepath + "/" + apptitle + counter + ".jpg");
		}
  	}
}

public void  captureimage() {
	if (capture) {
    	saveimage( capturepath + "/" + apptitle + frameCount + ".jpg");
  	}
}

/**
 * Runs at the start of drawInduction or at its end, copying whatever pixels are on screen at that
 * moment one by one; the file type follows the extension.
 */
public void saveimage( String saveshot ) {
	PImage img;
	img = createImage( width, height, RGB );
	for ( int x=0; x < width; x++ ) {
	    for ( int y=0; y < height; y++ ) {
	      img.set( x, y, get(x,y) );
	    }
	}
	img.save( saveshot );
}

// Write out the dots
public void savepoint( String path ) {
	PrintWriter output;
  	output = createWriter(path);
   	for(int i = 0; i < unitlist.size(); i++) {
   		SGCell c = (SGCell) unitlist.get(i);
   		output.println( c.center.x + "," + c.center.y + "," + c.center.z);
  	}
  	output.flush();
  	output.close();
}

// -- Cell class----------------------------------------------------------------------------------
//cell status
int Candidate = 1;
int Cancel = 2;
int Build = 3;
int Null = 0;

//offset
int North = 0;
int East = 1;
int South = 2;
int West = 3;


/**
 * Flat occupancy array over 1-based coordinates; entries start at -1 and a built cell is set to 1,
 * and only values above 0 count as occupied.
 */
class SGGrid {
	int nx = 25;
	int ny = 25;
	int nz = 25;
	byte grids[];

	SGGrid( int m, int n, int o) {
		nx = m;
		ny = n;
		nz = o;
		int maxid = (nx + 1) * (ny + 1) * (nz + 1);
		grids = new byte [maxid];
  		for (int i = 0; i < maxid ; i++) {
  			grids[i] = -1;
  		}
  	}

  	/**
  	 * Example with nx 30 and ny 20: (1,1,1) is 0, (2,1,1) is 1, (1,2,1) is 30, (1,1,2) is 600.
  	 */
  	public int index(int x, int y, int z) {
	    return (x-1) + nx * (y-1) + nx*ny * (z-1);
  	}

  	public int get(int x, int y, int z) {
  		if (grids == null) return -1;

  		return grids[index(x, y, z)];
  	}

	public int get(iVector3 p) {
		return get(p.x,p.y,p.z);
	}

	/**
	 * Returns the flat index that was written.
	 */
	public int set(int x,int y,int z, byte a ) {
  		if (grids == null) return -1;

  		grids[index(x,y,z)] = a;
  		return index(x,y,z);
	}

	public int set(iVector3 p, byte a ) {
  		return set(p.x,p.y,p.z,a);
	}

	/**
	 * Rejection sampling over the whole grid: draws random coordinates until isAvailable accepts
	 * one, with no cap on attempts.
	 */
	public iVector3 GetNewCell() {
		iVector3 p = new iVector3();
		boolean available = false;

		do {
			int fx = (int) (nx * random(1)) + 1;
			int fy = (int) (ny * random(1)) + 1;
			int fz = (int) (nz * random(1)) + 1;

			available = isAvailable( fx,fy,fz );

			if ( available == true ) {
				p.x = fx;
				p.y = fy;
				p.z = fz;
			}
		} while ( available == false );

		println( "GetNewCell x,y,z=" + p.x + "\t" + p.y + "\t" + p.z );

		return p;
	}

	/**
	 * Same sampling with the ranges limited to 1..mx, 1..my, 1..mz; free mode uses it to cap the
	 * height.
	 */
	public iVector3 GetNewCell( int mx, int my, int mz ) {
		iVector3 p = new iVector3();
		boolean available = false;

		do {
			int fx = (int) (mx * random(1)) + 1;
			int fy = (int) (my * random(1)) + 1;
			int fz = (int) (mz * random(1)) + 1;

			available = isAvailable( fx,fy,fz );

			if ( available == true ) {
				p.x = fx;
				p.y = fy;
				p.z = fz;
			}
		} while ( available == false );

		println( "GetNewCell fx,fy,fz=" + p.x + "\t" + p.y + "\t" + p.z );

		return p;
	}

	public boolean isAvailable( iVector3 p ) {
	  return isAvailable( p.x,p.y,p.z );
	}

	/**
	 * An occupied cell or a blocked mesh column is refused; free mode takes any other cell;
	 * otherwise the cell needs support from a neighbour allowed by connectMode, the ground, or the
	 * cell below.
	 */
	public boolean isAvailable( int x,int y,int z ) {
	// ----------

		if ( get( x,y,z ) > 0 ) return false;
		// mesh is 0-based, hence the shift from grid coordinates.
		if ( mesh[x-1][y-1] < 0 ) return false;

		if ( connectMode == 0) return true;

	  // Look for an occupied neighbour:
	  //
	  // (-1 or +1), y
   	  //  x, (-1 or +1)

    	//Edge Connection (same level)
		if ((connectMode & 1) != 0) {
      		// Each bound check keeps the neighbour inside 1..nx and 1..ny before it is read.
      		if (1 < x) {
         			if ( get(x-1,y,z) > 0 ) return true;
        	}
      		if (x < nx ) {
        			if ( get(x+1,y,z) > 0 ) return true;
      		}
      		if (1 < y ) {
       			if ( get(x,y-1,z) > 0 ) return true;
      		}
      		if ( y < ny ) {
       			if ( get(x,y+1,z) > 0 ) return true;
      		}
      	}

      	//Edge Connection (+/- Plane)
		if ((connectMode & 16) != 0) {
      		// Diagonal neighbours one level above or below, each guarded so z stays in 1..nz.
      		if (1 < x) {
        			if (z < nz) {
          			if ( get(x-1,y,z+1) > 0 ) return true;
        			}
        			if (1 < z) {
          			if ( get(x-1,y,z-1) > 0 ) return true;
        			}
      		}
      		if (x < nx) {
        			if (z < nz) {
          			if ( get(x+1,y,z+1) > 0 ) return true;
					}
				  	if (1 < z) {
					    if ( get(x+1,y,z-1) > 0 ) return true;
				  	}
			 	}
			  	if (1 < y ) {
    			  	if ( z < nz ) {
  			 	     	if ( get(x,y-1,z+1) > 0 ) return true;
			    	  }

 				  	if ( 1 < z ) {
  					 	if ( get(x,y-1,z-1) > 0 ) return true;
 					  	}
			  	}

		    	if ( y < ny ) {
 					    if ( z < nz ) {
 					 	    if ( get(x,y+1,z+1) > 0 ) return true;
			        	}

				   	if (1 < z) {
 				    	    if ( get(x,y+1,z-1) > 0 ) return true;
				   	}
			  	}
		 	}	if ( z == 1 ) {
       		// This grid is on the ground so it will rest against the "floor".
       		return true;
    		}

   // Reached only with z above 1, so the cell below is still inside the grid.
   if (z <= nz) {
		  if ( get(x,y,z-1) > 0 ) {
  		  return true;
		}
	 }

  return false;
	}
}

/**
 * One unit: cell is its 1-based grid position, center its model-space position, radius the
 * thickness used for shadow rays, sunshadow per hour a count of shaders, life the grow-in
 * animation step.
 */
class SGCell {
	int ecode;  // cell status: Null, Candidate or Build
	iVector3 cell;
	PVector center;
	PVector csize;
	float  radius;

	int sunhours;
	byte sunshadow[];

	PVector vc;
	PVector body[][];

	int life;
	int opening; //opening direction North..West, -1 = closed

	SGCell() {
		cell= new iVector3();
		csize = new PVector( cubesize, cubesize, cubesize);
		center = new PVector( csize.x, csize.y, csize.z );
		radius = 0.6f*csize.x;
	 	ecode = Null;

		sunhours = 0;
		sunshadow = new byte[24];

		// Hours the code treats as night (sun z not above 0) start at 1, so they never count as
		// sunlit.
		for (int i=0; i<24; i++) {
			if ( solar[i].get().z > 0 ) {
		  		sunshadow[i] = 0;
			}  else {
				sunshadow[i] = 1;
			}
		}
		vc = new PVector( 0.0f, 0.0f, 0.0f);

		life = 0;  //Lifetime update dots
		opening = -1;
	}

	SGCell(iVector3 xyz) {
	  	cell= new iVector3(xyz);
		csize = new PVector( cubesize, cubesize, cubesize);
		// Centered on the grid middle with integer division: nx 30 and cubesize 20 put x = 1 at (1
		// - 15) * 20 = -280, and z = 3 at height 60.
		center = new PVector( (xyz.x-nx/2)*csize.x, (xyz.y-ny/2)*csize.y, (xyz.z)*csize.z );
		radius = 0.6f*csize.x;
	 	ecode = Null;

		sunhours = 0;
		sunshadow = new byte[24];
		for (int i=0; i<24; i++) {
			if ( solar[i].get().z > 0 ) {
		  		sunshadow[i] = 0;
			}  else {
				sunshadow[i] = 1;
			}
		}
		vc = new PVector( 0.0f, 0.0f, 0.0f);

		life = 0;
		opening = -1;
  	}

  	/**
  	 * Also stores the count in sunhours, which display() uses for colour and the DXF layer.
  	 */
  	public int getSunhours() {
		sunhours = 0;
		for (int i=0; i<24; i++) {
			if ( sunshadow[i] == 0 ) {
				sunhours++;
			}
	    }
	    return sunhours;
  	}

  	public boolean  isSunshiny() {
		if ( getSunhours() < mindaylight ) {
		  return false;
		} else {
		  return true;
		}
  	}

  	/**
  	 * Each call advances life by 8 up to 255, so a unit rises from the base and grows from 10% to
  	 * full size over about 32 frames.
  	 */
  	public void display( boolean disp ) {
		if (record == true) {
			dxf.setLayer( sunhours );
		}

	    // Coordinate system change  x,y,z -> x,-z,-y

		PVector c = l2r( center );

	    life += 8;
	    if (life > 255 ) life = 255;

		pushMatrix();

		float posy = map( life, 0, 255, 0.0f, c.y );
		if (record == true) {
			// While recording, unconverted model coordinates are written instead of the animated
			// screen position.
			translate( center.x, center.y, center.z );
		}else {
			translate( c.x, posy , c.z );
		}

		if (ecode == Candidate) {
	  		stroke(255,0,0);
		  	fill( getShadeColor(sunhours,life) );
		} else {
	    	noStroke();
		  	fill( getShadeColor(sunhours,life) );
		}

	    float szy = map( life, 0, 255, csize.z*0.1f, csize.z );

		// life 248 shows a plain baby box; only life 255 shows the shaded box with its window.
		if (life > 254) {
	    	box(szy);
	    	disp_window(szy,disp);
		} else if (life > 240) {
	    	fill( babyColor );
	    	box(szy);
		}else	if ( mousePressed == true) {
	    	box(szy);
	  	} else {
	    	fill( babyColor,60 );
	    	sphere(szy/2);
	  	}

	  	popMatrix();
  	}

	/**
	 * Draws a thin panel on the face given by opening and, if asked, a line of length safe showing
	 * the view; the translate is undone by display()'s popMatrix.
	 */
	public void disp_window(float size, boolean showline) {
		if (record == true) {
	  		dxf.setLayer( 2 );
		}

		fill( openColor );
	 	if (opening == North) {
			PVector p = l2r(new PVector(0, size/2, 0));
			translate(p.x, p.y, p.z);
			box(size, size, 2);
			if (showline == true ){
	 	 		PVector pw = l2r(new PVector(0, safe, 0));
	  			stroke(openColor);
	  			line( 0,0,0, pw.x, pw.y, pw.z );
	  		}

	 	} else if (opening == East) {
			PVector p= l2r(new PVector(size/2, 0, 0));
			translate(p.x, p.y, p.z);
		box(2, size, size);
		if (showline == true ){
	 	 		PVector pw = l2r(new PVector(safe, 0, 0));
				stroke(openColor);
				line( 0,0,0, pw.x, pw.y, pw.z );
			}

	 	} else if (opening == South) {
			PVector p= l2r(new PVector(0, -size/2, 0));
			translate(p.x, p.y, p.z);
			box(size, size, 2);
			if (showline == true ){
			  	PVector pw = l2r(new PVector(0,-safe, 0));
				stroke(openColor);
				line( 0,0,0, pw.x, pw.y, pw.z );
			}

	 	} else if (opening == West) {
			PVector p = l2r(new PVector(-size/2, 0, 0));
			translate(p.x, p.y, p.z);
			box(2, size, size);
			if (showline == true ){
			 	PVector pw = l2r(new PVector(-safe, 0, 0));
				stroke(openColor);
				line( 0,0,0, pw.x, pw.y, pw.z );
			}
		}

	}
}

 //-- iVector3 ------------------------------------------------------------------------------------

class iVector3 {
	int x;
	int y;
	int z;

	/**
	 * -1 in every axis marks an unset position, since grid coordinates start at 1.
	 */
	iVector3() {
		x = -1;
		y = -1;
		z = -1;
  	}

	iVector3(int a, int b, int  c){
		x = a;
		y = b;
		z = c;
  	}

	iVector3(iVector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
  	}
	/**
	 * Returns a copy, so callers can change it without touching this vector.
	 */
	public iVector3 get() {
	  return new iVector3(this);
	}
}


//initivity and privacity ---------------------------------------------------------------------------

public void  initPrivacity(){
	// Gives every unit a random opening without testing it; later privacity() calls close the ones
	// that conflict.
	for (int i = 0; i < unitlist.size(); i++) {
		SGCell c = (SGCell) unitlist.get(i);
		if ( c != null ) {
			c.opening = PApplet.parseInt(random(4));
			unitlist.set(i,c);
		}
  	}
}

/**
 * A closed unit is reopened in a random direction without testing; an open unit keeps its opening
 * only while check() passes, otherwise it closes, so openings keep cycling.
 */
public int privacity( int cellid ) {
	SGCell c = (SGCell) unitlist.get(cellid);
	if ( c == null ) {
		return -1;
	} else if ( c.opening < 0 ) {
		//openning
		c.opening = PApplet.parseInt(random(4));
		unitlist.set(cellid,c);
	} else {
		boolean cp = check( c );
		if ( cp == true) {
			//keep
		} else {
			//closing
			c.opening = -1;
			unitlist.set(cellid,c);
		}
	}
	return 0;
}

/**
 * Same acceptance as the last step of StepInduction; v should be the candidate's grid position so
 * grids and unitlist stay in step.
 */
public int privacy( iVector3 v ) {  //new-cell
	boolean cp = check( candidate );
	if ( cp == true) {
		candidate.ecode = Build;
		unitlist.add( candidate );
		grids.set( v, (byte) 1 );
		return 1;
	} else {
	  //Cancel
		candidate.ecode = Null;
		return 0;
	}
}

/**
 * Unit view direction in model space; any other value, including the closed value -1, falls back
 * to South (0, -1, 0).
 */
public PVector eyedir( int offset ){
  if ( offset == North ) {
    return new PVector( 0, 1, 0 );
  } else if ( offset == East ) {
    return new PVector( 1, 0, 0 );
  } else if ( offset == South ) {
    return new PVector( 0, -1, 0 );
  } else if ( offset == West ) {
    return new PVector( -1, 0, 0 );
  }

  return new PVector( 0, -1, 0 );
}

/**
 * A new candidate has opening -1, so its view is taken as South; only units that are open and
 * within safe distance are compared.
 */
public boolean check( SGCell c )  { //check = open (true) or close (false)
	PVector p = c.center;
	PVector ep = eyedir( c.opening );

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell cell = (SGCell) unitlist.get(i);

		if ( cell.opening >= 0 ) {
      		PVector pp = cell.center;
			PVector epp = eyedir( cell.opening );

			PVector d = PVector.sub(pp,p);
			if (PVector.dist( pp,p ) > safe)  {
		  		continue;
			}

			d.normalize();
			// a1 is the cosine between this unit's view and the direction to the other; with ca 60
			// the limit is 0.5, so a unit straight ahead gives 1 and fails, one at a right angle
			// gives 0 and passes.
			float a1 = ep.dot( d );

			d = PVector.sub(p,pp);
			d.normalize();
			// a2 applies the same test from the other unit's view back toward this one, so either
			// side seeing the other rejects.
			float a2 = epp.dot( d );

			if (  !(a1 < cos(radians(ca))) )  return false;

			if  ( !(a2 < cos(radians(ca))) ) {

				return false;
			}
		}
	}

	return true;
}

//Others Methods --------------------------------------------------------------------------------------

public int getgridsize() {
	// Largest square that fits both axes: a 1200 by 700 window with nx 30, ny 20 gives min(40, 35)
	// = 35.
	return min( width/nx, height/ny );
}

public void drawSeed() {
 	// Begin looping through grid "rows"
	int gridsize = getgridsize();

  	textFont(font);
 	textAlign(LEFT, TOP);

 	// Row 0 is drawn at the bottom to match the click mapping; seeded columns show their height,
 	// blocked ones the restrict colour, empty ones grey.
 	for ( int xcolumn = 0; xcolumn < nx; xcolumn++){
		for ( int yrow = 0; yrow < ny; yrow++){

	  	  	stroke(255);

			if ( mesh[xcolumn][yrow] > 0) {
					fill(seedColor);
		  			rect( xcolumn*gridsize, (ny-yrow-1)*gridsize, gridsize,gridsize);
			  		fill(0);
			  	  	stroke(0);
  			  	    text( mesh[xcolumn][yrow],xcolumn*gridsize, (ny-yrow-1)*gridsize );

	    	} else if (mesh[xcolumn][yrow] < 0 ) {
	    		fill(restrictColor);
	  	  		rect(xcolumn*gridsize, (ny-yrow-1)*gridsize, gridsize,gridsize);
	    	} else {
     			fill(0,0,50 );
		   		rect(xcolumn*gridsize, (ny-yrow-1)*gridsize, gridsize,gridsize );
		 	}
	 	}
 	}

 	stroke(0);
 	// Built units are overlaid using their 1-based grid coordinates scaled by gridsize.
 	for (int i = 0; i < unitlist.size(); i++) {
 		SGCell cell = (SGCell) unitlist.get(i);
 		int xcolumn = gridsize * cell.cell.x;
 		int yrow = gridsize * ( ny - cell.cell.y);

		fill( cellColor );
     	rect(xcolumn,yrow , gridsize, gridsize);
 	}
}

/**
 * Lines are read in fixed order: connectSet, mindaylight, nx, ny, nz, nunits, delta, ca, safe;
 * only the first token of each line is used, and empty or absent lines keep the defaults.
 */
public void readsetting() {
	String lines[] = loadStrings("setting.txt");
	println("setting text " + lines.length + " lines");

	for (int k = 0; k < lines.length; k++) {
   		String s1 = lines[k];
   		// Commas, spaces and tabs all separate tokens.
   		String tokens[] = splitTokens( s1,", \t" );
   		if ( k == 0 ) {
   			if ( tokens.length > 0) connectSet = PApplet.parseInt(tokens[0] );
   		} else if ( k == 1 ) {
   			if ( tokens.length > 0) mindaylight = PApplet.parseInt(tokens[0] );
   		} else if ( k == 2 ) {
   			if ( tokens.length > 0) nx = PApplet.parseInt(tokens[0] );
   		}else if ( k == 3 ) {
   			if ( tokens.length > 0) ny = PApplet.parseInt(tokens[0] );
   		}else if ( k == 4 ) {
   			if ( tokens.length > 0) nz = PApplet.parseInt(tokens[0] );
   		}else if ( k == 5 ) {
   			if ( tokens.length > 0) nunits = PApplet.parseInt(tokens[0] );
   		}else if ( k == 6 ) {
   			if ( tokens.length > 0) delta = PApplet.parseFloat(tokens[0] );
   		}else if ( k == 7 ) {
   			if ( tokens.length > 0) ca = PApplet.parseFloat(tokens[0] );
   		}else if ( k == 8 ) {
   			if ( tokens.length > 0) safe = PApplet.parseFloat(tokens[0] );
   		}
	}
	println( "connectSet " + connectSet );
	println( "mindaylight " + mindaylight );
	println( "nx  " + nx );
	println( "ny  " + ny );
	println( "nz  " + nz );
	println( "nunits  " + nunits );
	println( "delta  " + delta );
}



/**
 * Hourly sun directions in model space, indices 0..23 for hours; the code treats z above 0 as
 * daytime.
 */
PVector[] solar = new PVector[25];

public void SetSolarSettings(){
	//Sun direction for each hour of the day
	solar[0] = new PVector(	0.018500848f,	0.054000247f,	-0.9983695f);
	solar[1] = new PVector(	0.12164531f,	0.075378135f,	-0.9897073f);
	solar[2] = new PVector(	0.31978872f,	0.07835993f,	-0.944243f);
	solar[3] = new PVector(	0.5732345f,		0.028004516f,	-0.8189127f);
	solar[4] = new PVector(	0.78668714f,	-0.07896056f,	-0.6122815f);
	solar[5] = new PVector(	0.8994146f,		-0.21552639f,	-0.38026533f);
	solar[6] = new PVector(	0.91910625f,	-0.35775292f,	-0.1650957f);
	solar[7] = new PVector(	0.86833596f,	-0.49517193f,	0.028239213f);
	solar[8] = new PVector(	0.7573988f,		-0.6195296f,	0.20622846f);
	solar[9] = new PVector(	0.5912686f,		-0.7181693f,	0.3669256f);
	solar[10] = new PVector(	0.38354695f,	-0.77971464f,	0.49491087f);
	solar[11] = new PVector(	0.1569964f,		-0.80604994f,	0.570645f);
	solar[12] = new PVector(	-0.07278178f,	-0.8093994f,	0.582731f);
	solar[13] = new PVector(	-0.30151f,		-0.7928574f,	0.52959305f);
	solar[14] = new PVector(	-0.51879627f,	-0.7453156f,	0.41875422f);
	solar[15] = new PVector(	-0.7024668f,	-0.6594439f,	0.26772028f);
	solar[16] = new PVector(	-0.8344235f,	-0.54285914f,	0.09508611f);
	solar[17] = new PVector(	-0.9078512f,	-0.40906605f,	-0.09203865f);
	solar[18] = new PVector(	-0.9160558f,	-0.26776513f,	-0.2985692f);
	solar[19] = new PVector(	-0.84030926f,	-0.1272212f,	-0.5269678f);
	solar[20] = new PVector(	-0.6611209f,	-0.005727962f,	-0.7502575f);
	solar[21] = new PVector(	-0.4108033f,	0.067137934f,	-0.90924865f);
	solar[22] = new PVector(	-0.1836666f,	0.0809348f,		-0.97965103f);
	solar[23] = new PVector(	-0.046179194f,	0.060829252f,	-0.9970794f);
}

/**
 * Draws a ray and a small box toward each hourly sun position at distance depth, the box getting
 * brighter with the hour.
 */
public void DebugSolarPosition(){
	PVector l;
	for ( int i = 0; i < 24; i++ ) {

  		stroke(255,255,255,70);
		l = l2r( solar[i] );
		line( 0,0,0, l.x*depth, l.y*depth, l.z*depth );
		noStroke();
		pushMatrix();
		  	translate(l.x*depth, l.y*depth, l.z*depth );
		  	fill( i*5+135);
		  	box(20);
	  	popMatrix();
	}
}

//Induction method --------------------------------------------------------------------------

public int StepInduction() {
  println("StepInduction()");
	iVector3 newcell = new iVector3();  // The cell where we will be growing

	if (connectMode == 0) {
		newcell = grids.GetNewCell( nx, ny, min(nz, zmax+fz ) );
	} else {
		newcell = grids.GetNewCell( );
	}

	return StepInduction( newcell );
}

/**
 * Recomputes every shadow with the candidate included, rejects it if it or any existing unit drops
 * below mindaylight, then applies check(); only an accepted cell is marked in grids and added to
 * unitlist.
 */
public int StepInduction( iVector3 newcell ) {
  println("StepInduction(p)");

  // Replaces the global candidate each time, so draw() always shows the latest attempt.
  candidate = new SGCell(newcell);
  candidate.ecode = Candidate;

	//update cell status

  UpdateSunshadow( candidate );

	if ( IsSunshiny(candidate) == true ) {
		//Privacy automata
		boolean cp = check( candidate );
		if ( cp == true) {
			candidate.ecode = Build;
			unitlist.add( candidate );
			grids.set( newcell, (byte) 1 );
			return 1;
		} else {
		  //Cancel
			candidate.ecode = Null;
			return 0;
		}
	} else {
		// Can't grow in this direction
		candidate.ecode = Null;
	}
	return 0;
}


/**
 * Prints progress every call, so it logs once per frame during growth.
 */
public boolean isFinish() {
	if (unitlist.size() < nunits) {
		println( "units, nunits\t" + unitlist.size() + "\t" + nunits );
  		return false;
	}

  	println("finish");
  	return true;
}

/**
 * True when point p lies ahead along direction a and within rg of the ray's line; for a = (0,0,1),
 * p = (5,0,30), rg 12, tp is 30 and the offset is 5, so it hits.
 */
public boolean IsCrossRay( PVector  p, PVector a, double rg ) {
	// Normalizes a in place, so the solar vectors passed in are rescaled to unit length.
	a.normalize();
	float tp = a.dot(p);

	if ( tp > 0.0 ) {
		PVector norm = PVector.sub( p, PVector.mult(a,tp) );

		if ( norm.mag() < rg ) {
			return true;
		} else {
		  return false;
		}
	} else {
	    return false;
	}
}

/**
 * Rebuilds shadow counts from scratch: resets every unit to its day/night baseline, then counts
 * hits from the candidate onto units, units onto the candidate, and each pair of units, all at the
 * 24 hours.
 */
public int UpdateSunshadow( SGCell c ) {
  	println("UpdateSunshadow()");

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell ct = (SGCell) unitlist.get(i);
		if (ct != null) {
			for ( int s=0; s<24; s++ ){
	  			if ( solar[s].get().z > 0 ) {
	  				ct.sunshadow[s] = 0;
				} else {
					ct.sunshadow[s] = 1;
		    	}
			}
		unitlist.set(i,ct);
		}
	}

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell ct = (SGCell) unitlist.get(i);
		if (ct != null) {
			// p points from unit ct to the candidate; a hit means the candidate blocks ct's ray
			// toward the sun.
			PVector p = PVector.sub(  c.center.get(), ct.center.get() );
  			for ( int s=0; s<24; s++ ){
				if ( solar[s].get().z < 0 ) continue;

				if ( IsCrossRay( p, solar[s], c.radius ) == true ) {
		  			ct.sunshadow[s]++;
				}
		    }
		unitlist.set(i,ct);
		}
	}

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell ct = (SGCell) unitlist.get(i);
		if (ct != null) {
			// Reverse direction: an existing unit within its radius of the candidate's sun ray
			// shades the candidate, whose table is fresh from its constructor.
			PVector p = PVector.sub( ct.center.get(), c.center.get() );
  			for ( int s=0; s<24; s++ ){
				if ( solar[s].get().z < 0 ) continue;

				if ( IsCrossRay( p, solar[s], ct.radius ) == true ) {
		  			c.sunshadow[s]++;
				}
		    }
		}
	}

	//Neiborhoods

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell c0 = (SGCell) unitlist.get(i);
		if (c0 != null) {
			for (int j = 0; j < unitlist.size(); j++) {
				if (i == j) continue;
				SGCell c1 = (SGCell) unitlist.get(j);
				if (c1 != null) {
  					PVector p = PVector.sub(  c0.center.get(), c1.center.get() );
  					for ( int s=0; s<24; s++ ){
  						if ( solar[s].get().z < 0 ) continue;
						if ( IsCrossRay( p, solar[s], c0.radius ) == true ) {
		  					c1.sunshadow[s]++;
		    			}
	  				}
		  			unitlist.set(j,c1);
				}
			}
		}
	}
  	return 0;
}

/**
 * Checks the candidate first, then every unit; the first one below mindaylight rejects the whole
 * step.
 */
public boolean IsSunshiny(SGCell c) {
	if ( c.isSunshiny() == false ) return false;

	for (int i = 0; i < unitlist.size(); i++) {
		SGCell ct = (SGCell) unitlist.get(i);
		if (ct != null) {
			if ( ct.isSunshiny() == false ) {
				return false;
			} else {
				continue;
		    }
		}
	}
	return true;
}

/**
 * Above 8 sunlit hours the unit is white; otherwise with colorful checked hue runs from 0 to 120,
 * else brightness runs from 20 to 100 in cellColor's hue, for example 4 hours gives hue 60 or
 * brightness 60.
 */
public int getShadeColor( int hours, int life) {
	if (colorful.check == true) {
		if (hours > 8) {
	  		return color( 0, 0, 100, life);
		} else {
			float h = map(hours, 0, 8, 0, 120);

		    return color( h, 50, 100, life );
		}

	} else {
		if (hours > 8) {
	  		return color( 0, 0, 100, life);
		} else {
			float b = map(hours, 0, 8, 20, 100);

		  return color(hue(cellColor),  saturation(cellColor), b, life );
		}
	}
}

  /**
   * Starts the sketch in present mode with the given background and stop-button colours.
   */
  static public void main(String[] args) {
    PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "PRIVA_SUNGOD_CITY" });
  }
}
