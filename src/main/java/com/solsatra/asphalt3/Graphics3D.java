/*
 * Draws meshes with OpenGL ES 1.0 fixed-point arrays. Depth, blend, culling, hint and
 * texture-environment state are cached, so applyRenderState and applyFaceState issue GL calls only
 * on change. beginFrame must run first each frame: it allocates the shared scratch arrays, creates
 * the singleton returned by getInstance, resets state and pushes an orthographic projection. A 3D
 * pass calls renderCamera to store a camera and the inverse of its transform, then renderWorld to
 * close the sprite batch, clear depth and set a viewport, then renderMesh for each mesh.
 * resetViewport returns to full-screen orthographic drawing and reopens the sprite batch.
 */
package com.solsatra.asphalt3;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

public class Graphics3D {
	
	private static Graphics3D instance;	
	private static int color;
	
	public static int FLAG_2 = 2;
	public static int FLAG_4 = 4;
	public static int FLAG_16 = 16;
	public static int FLAG_8 = 8;
	
	private boolean depthTest;
	private boolean depthWrite;
	private int blendMode;
	private boolean hintNicest;
	private int cullMode;
	private int texEnvMode;
	
	/**
	 * Static, so it holds across meshes; once a mesh has set a texture matrix, each later
	 * renderMesh restores that matrix to identity after drawing.
	 */
	private static boolean texMatrixDirty = false;

	/**
	 * Its four fields are passed to gluPerspective as field of view, aspect, near plane and far
	 * plane.
	 */
	private FloatRect camera;
	public Matrix4 modelMatrix = new Matrix4();
	public static Matrix4 matrix;
	
	public static int viewportX;
	public static int viewportY;
	public static int viewportWidth;
	public static int viewportHeight;

	public static void beginFrame()
	{
		VertexBuffer.initBuffers();
		TriangleStripIndices.initBuffers();
		
		if (instance == null)
		{
			instance = new Graphics3D();
			matrix = new Matrix4();
		}			
		
		instance.resetState();
		
		GLContext.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLContext.gl.glPushMatrix();
		GLContext.gl.glLoadIdentity();
		// Maps x 0..width and y 0..height onto the viewport, with the origin at the bottom left.
		GLContext.gl.glOrthof(0, GLContext.width, 0, GLContext.height, 0.1f, 11000f);
	}
		
	/**
	 * Each cached field is compared before touching GL, so unchanged state costs no call. The
	 * polygon offset is sent every time.
	 */
	private final void applyRenderState( DisplayState params)
	{
		if (depthTest != params.depthTest)
		{
			depthTest = params.depthTest;
			if (depthTest) GLContext.gl.glEnable(GL10.GL_DEPTH_TEST);
			else GLContext.gl.glDisable(GL10.GL_DEPTH_TEST);
		}

		if (depthWrite != params.depthWrite)
		{
			depthWrite = params.depthWrite;
			GLContext.gl.glDepthMask(depthWrite);
		}
		
		GLContext.gl.glPolygonOffset(params.depthOffsetFactor, params.depthOffsetUnits);

		if (blendMode != params.blending)
		{
			blendMode = params.blending;
			switch (blendMode)
			{
				case 68: // no blending
					GLContext.gl.glDisable(GL10.GL_BLEND);
					break;

				case 64: // alpha
					GLContext.gl.glEnable(GL10.GL_BLEND);
					GLContext.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
					break;

				case 65: // additive
					GLContext.gl.glEnable(GL10.GL_BLEND);
					GLContext.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
					break;

				case 66: // modulate
					GLContext.gl.glEnable(GL10.GL_BLEND);
					GLContext.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_ZERO);
					break;

				case 67: // modulate x2
					GLContext.gl.glEnable(GL10.GL_BLEND);
					GLContext.gl.glBlendFunc(GL10.GL_DST_COLOR, GL10.GL_SRC_COLOR);
					break;
			}
		}
	}
	
	/**
	 * cullMode 0 turns culling off, 1 makes clockwise faces front, and any other value
	 * counterclockwise. perspectiveCorrection selects the nicest perspective hint.
	 */
	private final void applyFaceState( ScreenMode params)
	{
		if (hintNicest != params.perspectiveCorrection) 
		{
			hintNicest = params.perspectiveCorrection;
			if (hintNicest) 
			{
				GLContext.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			}
			else 
			{
				GLContext.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			}
		}
			
		
		if (cullMode != params.cullMode) 
		{
			cullMode = params.cullMode;
			if (cullMode == 0) 
			{
				GLContext.gl.glDisable(GL10.GL_CULL_FACE);
			}
			else 
			{
				GLContext.gl.glEnable(GL10.GL_CULL_FACE);
				if (cullMode == 1) 
				{
					GLContext.gl.glFrontFace(GL10.GL_CW);
				}
				else 
				{
					GLContext.gl.glFrontFace(GL10.GL_CCW);
				}
			}
		}
	}
	
	Graphics3D()
	{
		
	}
	
	
	
	public final void setViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
		
		// GL places the viewport from the bottom edge, so y is flipped: with screen height 320, y
		// 20 and height 100, the GL y is 200.
		GLContext.gl.glViewport(viewportX, PixelCanvas.screenHeight - viewportY - viewportHeight, viewportWidth, viewportHeight);
	}
	
	/**
	 * Null until the first beginFrame call.
	 */
	public final static Graphics3D getInstance()
	{
		return instance;
	}
	
	public final void renderMesh(VertexBuffer vertices, BufferSlot indices, SpriteState appearance, Matrix4 transform)
	{
		if(appearance == null){
			GLContext.log("appearance null");
			return;
		}		
		if (appearance.texture != null)
		{
			
			GLContext.gl.glEnable(GL10.GL_TEXTURE_2D);
					
			TextureManager.bindTexture(appearance.texture.getHandle());
			
			GLContext.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, appearance.texture.wrapS);
			GLContext.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, appearance.texture.wrapT);
			
			// Only the environment mode is cached; wrap modes are set on every textured draw.
			if (texEnvMode != appearance.texture.envMode)
			{
				texEnvMode = appearance.texture.envMode;
				GLContext.gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, texEnvMode);
			}

			if (appearance.texture.position != null)
			{
				GLContext.gl.glMatrixMode(GL10.GL_TEXTURE);
				GLContext.gl.glLoadMatrixf(appearance.texture.position.values, 0);
				GLContext.gl.glMatrixMode(GL10.GL_MODELVIEW);
				texMatrixDirty = true;
			}
		}
		else 
		{
			GLContext.gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		GLContext.gl.glPushMatrix();

		if (transform != null)
		{
			GLContext.gl.glMultMatrixf(transform.values, 0);
		}
		
		applyRenderState(appearance.getCompositingMode());
		applyFaceState(appearance.getPolygonMode());
		
		color = vertices.getColorValue();
		// without blending the color is drawn fully opaque
		if (blendMode == 68) 
		{
			color = color | 0xff000000;
		}
		
		// Color is ARGB, and shifting each 8-bit channel left by 8 gives 16.16 fixed point. So
		// 0x80FF0000 under alpha blending yields red 65280 (about 1.0) and alpha 32768 (0.5).
		GLContext.gl.glColor4x((color >>> 16 & 255) << 8, (color >>> 8 & 255) << 8, (color & 255) << 8, (color >>> 24 & 255) << 8);
		
		// Untextured meshes draw with the texture coordinate array off and turn it back on
		// afterwards, which keeps it enabled for the textured path. The color array is enabled
		// only around its own draw.
		if (vertices.texCoords == null) 
		{
			GLContext.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			if (vertices.colors != null) 
			{
				GLContext.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				GLContext.gl.glColorPointer(4, GL10.GL_FIXED, 0, vertices.colors);
				GLContext.gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices.vertices);
				GLContext.gl.glDrawElements(GL10.GL_TRIANGLES, indices.count, GL10.GL_UNSIGNED_SHORT, indices.buffer);
				GLContext.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			}
			else
			{			
				GLContext.gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices.vertices);
				GLContext.gl.glDrawElements(GL10.GL_TRIANGLES, indices.count, GL10.GL_UNSIGNED_SHORT, indices.buffer);
			}
			GLContext.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		} 
		else 
		{
			GLContext.gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, vertices.texCoords);
			GLContext.gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertices.vertices);
			
			GLContext.gl.glDrawElements(GL10.GL_TRIANGLES, indices.count, GL10.GL_UNSIGNED_SHORT, indices.buffer);
		}
			
		// Adds indices.count / 3, the number of triangles in a GL_TRIANGLES list (12 indices give
		// 4), to the vertex counter, and adds 1 to the triangle counter.
		GLContext.addVertexCount(indices.count / 3);
		GLContext.addTriangleCount(1);
		
		if (texMatrixDirty)
		{
			GLContext.gl.glMatrixMode(GL10.GL_TEXTURE);
			GLContext.gl.glLoadIdentity();
			GLContext.gl.glMatrixMode(GL10.GL_MODELVIEW);
		} 
		// Undoes the push made before the transform, so the next mesh starts from the camera's
		// modelview.
		GLContext.gl.glPopMatrix();
	}

	/**
	 * Stores the camera for resetState and keeps the inverse of the camera transform as the
	 * modelview matrix that resetState loads.
	 */
	public final void renderCamera( FloatRect params, Matrix4 transform){
		camera = params;
		modelMatrix.copyFrom(transform);
		modelMatrix.invert();
	}
	
	/**
	 * Draws nothing; it only logs.
	 */
	public final void renderNode( GameStates node, Matrix4 transform){
		GLContext.log("NO IMPLEMENTATION - Graphics3D::render( Node, Transform )");
	}
	
	public final void renderWorld( Object obj){
	
		SpriteBatch.end();
		
		GLContext.gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		resetState();
		PixelCanvas canvasObj;
		// obj must be a PixelCanvas; its clip rectangle becomes the 3D viewport.
		canvasObj = (PixelCanvas) obj;

		setViewport(canvasObj.getClipLeft(), canvasObj.getClipTop(), canvasObj.getClipWidth(), canvasObj.getClipHeight());
	}
	
	/**
	 * visible and flags are ignored.
	 */
	public final void renderWorldWithFlags( Object obj, boolean visible, int flags){
		renderWorld(obj);
	}
	
	
	public final void setFog( Option obj)
	{
		
	}
	
	/**
	 * Loads a fresh orthographic projection rather than popping the one beginFrame pushed.
	 */
	public final void resetViewport(){
		GLContext.gl.glViewport(0, 0, GLContext.width, GLContext.height);
		
		GLContext.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLContext.gl.glLoadIdentity();
		
		GLContext.gl.glOrthof(0, GLContext.width, 0, GLContext.height, 0.1f, 11000f);
	
		SpriteBatch.begin();
	}
	
	/**
	 * Reloads the perspective when a camera is set, loads the stored modelview, then forces known
	 * depth, blend and hint state in GL so the caches match it. Setting cullMode and texEnvMode to
	 * -1 marks them as unknown, so the next mesh with any other value sends culling and the
	 * texture environment to GL.
	 */
	public final void resetState(){		
		if (camera != null)
		{
			GLContext.gl.glMatrixMode(GL10.GL_PROJECTION);
			GLContext.gl.glLoadIdentity();

			GLU.gluPerspective(GLContext.gl, camera.left, camera.top, camera.right, camera.bottom);
		}

		GLContext.gl.glMatrixMode(GL10.GL_MODELVIEW);
		GLContext.gl.glLoadMatrixf(modelMatrix.values, 0);

		depthTest = true;
		GLContext.gl.glEnable(GL10.GL_DEPTH_TEST);
		depthWrite = true;
		GLContext.gl.glDepthMask(depthWrite);
		
		blendMode = 68;
		
		GLContext.gl.glDisable(GL10.GL_BLEND);
		hintNicest = false;
		GLContext.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		
		cullMode = -1;
		texEnvMode = -1;
	}
}
