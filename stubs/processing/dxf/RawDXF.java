/*
 * Stand-in for Processing's DXF library (processing.dxf), which no registry serves.
 * Written from what the sketch and the P3D renderer call: createGraphics(w, h,
 * "processing.dxf.RawDXF", path), beginRaw/endRaw and setLayer(int). It writes an
 * ASCII DXF file at the path, in the sketch's coordinates: an ENTITIES section with
 * one 3DFACE per triangle and one LINE per line that the renderer passes it, each on
 * the layer last set, then EOF.
 */
package processing.dxf;

import java.io.PrintWriter;

import processing.core.PGraphics;
import processing.opengl.PGraphicsOpenGL;

public class RawDXF extends PGraphics {

	PrintWriter writer;
	int layer = 0;
	float[][] corners = new float[3][3];
	int count = 0;

	public boolean is3D() {
		return true;
	}

	public void beginDraw() {
		// what the sketch drew before beginRaw() is flushed first and stays out of the file
		parent.g.flush();
		writer = parent.createWriter(path);
		group(0, "SECTION");
		group(2, "ENTITIES");
	}

	public void endDraw() {
		group(0, "ENDSEC");
		group(0, "EOF");
		writer.flush();
		writer.close();
		writer = null;
	}

	// Entities drawn after this call land on the given layer.
	public void setLayer(int layer) {
		parent.g.flush();
		this.layer = layer;
	}

	public void beginShape(int kind) {
		shape = kind;
		count = 0;
	}

	public void vertex(float x, float y, float z, float u, float v) {
		vertex(x, y, z);
	}

	public void vertex(float x, float y, float z) {
		if (writer == null) return;
		// the renderer passes eye coordinates: undo its camera to write the sketch's own
		((PGraphicsOpenGL) parent.g).cameraInv.mult(new float[] { x, y, z }, corners[count]);
		count++;
		if (shape == TRIANGLES && count == 3) {
			group(0, "3DFACE");
			group(8, String.valueOf(layer));
			for (int i = 0; i < 4; i++) {
				point(i, corners[Math.min(i, 2)]);
			}
			count = 0;
		} else if (shape == LINES && count == 2) {
			group(0, "LINE");
			group(8, String.valueOf(layer));
			point(0, corners[0]);
			point(1, corners[1]);
			count = 0;
		}
	}

	void point(int n, float[] p) {
		group(10 + n, String.valueOf(p[0]));
		group(20 + n, String.valueOf(p[1]));
		group(30 + n, String.valueOf(p[2]));
	}

	void group(int code, String value) {
		writer.println(code);
		writer.println(value);
	}
}
