package com.britelix.carcamera.ucamclient;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that shows client frames through an OpenGL ES 2.0 context. Frames are drawn only
 * on request, which RenderThread makes every 20 ms, so at most about 50 per second.
 */
public class UCamGLView extends GLSurfaceView {
    private static final boolean DEBUG = false;

    private static String TAG = "Hz-client";
    
	public UCamGLView(Context context) {
	    this(context, null);
	}

    public UCamGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	// Inflated views get an opaque surface with no depth or stencil bits.
    	init(false, 0, 0);
    }
    
    public UCamGLView(Context context, boolean translucent, int depth, int stencil) {
		super(context);
        init(translucent, depth, stencil);
    }

    private void init(boolean translucent, int depth, int stencil) {

        /* By default, GLSurfaceView() creates a RGB_565 opaque surface.
         * If we want a translucent one, we should change the surface's
         * format here, using PixelFormat.TRANSLUCENT for GL Surfaces
         * is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
         */
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        /* Setup the context factory for 2.0 rendering.
         * See ContextFactory class definition below
         */
        setEGLContextFactory(new ContextFactory());

        /* We need to choose an EGLConfig that matches the format of
         * our surface exactly. This is going to be done in our
         * custom config chooser. See ConfigChooser class definition
         * below.
         */
        setEGLConfigChooser( translucent ?
                             new ConfigChooser(8, 8, 8, 8, depth, stencil) :
                             new ConfigChooser(5, 6, 5, 0, depth, stencil) );

        /* Set the renderer responsible for frame rendering */
        setRenderer(new Renderer());
        // Nothing is drawn unless requestRender is called, so without startRender the view stays
        // on its last frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Static, so every UCamGLView shares this flag, and setting it on one view blackens all of
     * them.
     */
    private static boolean mbDrawBlack = false;
    public void setDrawBlack(boolean bb){
    	mbDrawBlack = bb;
    }
    
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            checkEglError("Before eglCreateContext", egl);
            // A client version of 2 asks for an OpenGL ES 2.0 context, which the GLES20 calls in
            // Renderer need.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static void checkEglError(String prompt, EGL10 egl) {
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
        }

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        private static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            /* Get the number of minimally matching EGL configurations
             */
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // Fails when the display offers no ES 2.0 config with at least 4 bits per colour.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            /* Allocate then read the array of minimally matching EGL configs
             */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            /* Now return the "best" one
             */
            return chooseConfig(egl, display, configs);
        }

        /**
         * Depth and stencil must be at least the requested sizes, and RGBA must match exactly
         * (5/6/5/0 opaque, 8/8/8/8 translucent). Returns the first fit in the order EGL listed, or
         * null if none fits.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for(EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                // We need at least mDepthSize and mStencilSize bits
                if (d < mDepthSize || s < mStencilSize)
                    continue;

                // We want an *exact* match for red/green/blue/alpha
                int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize)
                    return config;
            }
            return null;
        }

        private int findConfigAttrib(EGL10 egl,
                EGLDisplay display,
                EGLConfig config,
                int attribute, int defaultValue) {

            // mValue is shared scratch space, so one chooser must not be used from two threads at
            // once.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        // Subclasses can adjust these values:
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        private int[] mValue = new int[1];
    }

    private static class Renderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
        	// Clears to opaque black both when black is forced and when the client draws nothing,
        	// so stale frames do not stay on screen.
        	if(mbDrawBlack){
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                return;
        	}
        	if(!UCamClient.get().onDrawFrame(this)){
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        	}
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        	UCamClient.get().onSurfaceChanged(width, height, this);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	// A new surface means a new GL context, so native surface state is cleaned here. It is
        	// set up again in onSurfaceChanged, which follows.
        	UCamClient.get().restSurface();
        }
    }
    
    class RenderThread extends Thread {
		private volatile boolean mbRunning = false;
		private volatile boolean mbExitFlag = false;
		@Override
		public void run() {
			UCamClient.get().restSurface();
			// Stopping is a request: the loop sees it only after the current 20 ms sleep, then
			// resets both flags.
			while (!mbExitFlag) {
				mbRunning = true;
				requestRender();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mbRunning = false;
			mbExitFlag = false;
		}

		public void stopThread() {
			mbExitFlag = true;
		}

		@Override
		public synchronized void start() {
			super.start();
			mbExitFlag = false;
		}

		public boolean isStarted() {
			return mbRunning;
		}
	}

	private RenderThread mRenderThread = null;
	/**
	 * At most one thread per view. stopRender drops the reference, so the next startRender creates
	 * a fresh thread.
	 */
	public void startRender() {
		if (mRenderThread == null) {
			mRenderThread = new RenderThread();
			mRenderThread.start();
		}
	}

	public void stopRender() {
		if (mRenderThread != null) {
			mRenderThread.stopThread();
			mRenderThread = null;
		}
	}
}
