package com.obrara.imageframework.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.obrara.imageframework.gpuimage.filter.custom.PaidFilter14;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageDilationFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageGaussianBlurFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageOpeningFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageRGBDilationFilter;
import com.obrara.imageframework.gpuimage.filter.imageprocessing.ImageRGBErosionFilter;

/**
 * Owns the off-screen OpenGL ES 2.0 context the art filters render in, and builds each filter by
 * the name its getFilterInfo gives.
 */
public class ArtFilterManager {
	private static ArtFilterManager sInstance;

	private EGLDisplay mDisplay;
	private EGLContext mContext;
	private EGLSurface mSurface;

	public static synchronized ArtFilterManager getInstance() {
		if (sInstance == null) {
			sInstance = new ArtFilterManager();
		}
		return sInstance;
	}

	/**
	 * Makes an OpenGL ES 2.0 context with a width x height pbuffer current on the calling thread;
	 * the filters draw into frame buffers of their own size.
	 */
	public void initGL(int width, int height) {
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// version receives the EGL major version at index 0 and the minor version at index 1.
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);
		// RGBA 8888 matches the ARGB_8888 bitmaps read back; ES 2.0 rendering goes to an
		// off-screen pbuffer.
		int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Only the first matching config is asked for; count tells how many were found.
		EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
		// The context shares no objects with another context, so everything the filters create
		// belongs to this one.
		mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], new int[] { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE }, 0);
		// From here on, every filter's GL calls must run on this thread.
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	/**
	 * Releases the context of initGL, and with it every texture, frame buffer and program made in
	 * it.
	 */
	public void deinitGL() {
		// Detaching first lets the surface and context be destroyed now rather than when they stop
		// being current.
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mDisplay, mSurface);
		EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglTerminate(mDisplay);
	}

	/**
	 * Builds the filter of that name with its settings from params, in the order of its
	 * ProgressInfo list. A filter that blends in a still picture takes the image itself.
	 */
	public ImageOutput createFilter(Context context, String name, float[] params, Bitmap image) {
		// These names must match what each filter's getFilterInfo reports, or the call ends in the
		// exception below.
		if ("Gaussian blur".equals(name)) {
			ImageGaussianBlurFilter filter = new ImageGaussianBlurFilter();
			filter.init(context);
			filter.setBlurSize(params[0]);
			return filter;
		} else if ("Dilation".equals(name)) {
			ImageDilationFilter filter = new ImageDilationFilter();
			// The cast truncates toward zero, so a radius of 2.9 becomes 2 pixels.
			filter.initWithRadius(context, (int) params[0]);
			return filter;
		} else if ("RGB dilation".equals(name)) {
			ImageRGBDilationFilter filter = new ImageRGBDilationFilter();
			filter.initWithRadius(context, (int) params[0]);
			return filter;
		} else if ("RGB erosion".equals(name)) {
			ImageRGBErosionFilter filter = new ImageRGBErosionFilter();
			filter.initWithRadius(context, (int) params[0]);
			return filter;
		} else if ("A/F7".equals(name)) {
			ImageOpeningFilter filter = new ImageOpeningFilter();
			filter.initWithRadius(context, (int) params[0]);
			return filter;
		} else if ("Custom14".equals(name)) {
			PaidFilter14 filter = new PaidFilter14();
			filter.initWithImage(context, image, params[0], params[2]);
			filter.setBlur(params[0]);
			filter.setThreshold(params[1]);
			return filter;
		}
		// Unknown names end here, and so does null, which matches none of the literals above.
		throw new IllegalArgumentException("Unknown art filter: " + name);
	}
}
