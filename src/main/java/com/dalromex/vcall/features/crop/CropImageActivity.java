/*
 * Decodes the incoming image once, scaled down for memory, and hands it to CropView, which keeps
 * the crop frame in image pixels and maps it to the screen only for drawing and touch. On save,
 * the frame from getCropRect is cut from that same bitmap by cropBitmap, optionally scaled, and
 * compressed to the output file. The decoded bitmap is shared by the activity and the view and is
 * recycled only in onDestroy, after the activity finishes.
 */
package com.dalromex.vcall.features.crop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the part of an image to send. In: the image Uri as data; extras aspectX,
 * aspectY (the shape of the crop frame), outputX, outputY (the size of the result), scale (scale
 * the crop to that size) and MediaStore.EXTRA_OUTPUT (the file Uri the JPEG is written to). The
 * frame, as large as fits, is moved by dragging. Save writes the file and returns RESULT_OK with
 * the output Uri as data; discard returns RESULT_CANCELED.
 */
public class CropImageActivity extends VippieActivity implements View.OnClickListener {

	/**
	 * Images are decoded at most this large on their longer side.
	 */
	private static final int MAX_DECODE_SIZE = 1600;
	private static final int JPEG_QUALITY = 85;

	private CropView mCropView;
	private Bitmap mBitmap;
	private Uri mOutputUri;
	private int mOutputX;
	private int mOutputY;
	private boolean mScale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		// getExtras() can be null when the caller set none; an empty Bundle lets every value below
		// fall back to its default.
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		mOutputUri = (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT);
		// outputX and outputY only matter when scale is true; otherwise save passes 0 and the crop
		// keeps its pixel size.
		mOutputX = extras.getInt("outputX", 0);
		mOutputY = extras.getInt("outputY", 0);
		mScale = extras.getBoolean("scale", false);
		int aspectX = extras.getInt("aspectX", 0);
		int aspectY = extras.getInt("aspectY", 0);

		mBitmap = loadBitmap(intent.getData());
		// Without a decodable image or somewhere to write, the activity cancels at once; the
		// return keeps the views from being wired to a null bitmap.
		if (mBitmap == null || mOutputUri == null) {
			Log.e("CropImageActivity: nothing to crop: " + intent.getData() + " to " + mOutputUri);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mCropView = (CropView) findViewById(R.id.image);
		mCropView.setImage(mBitmap, aspectX, aspectY);

		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Guarded because onCreate can finish before any bitmap was decoded.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			if (save()) {
				setResult(RESULT_OK, new Intent().setData(mOutputUri));
			} else {
				Toast.makeText(this, R.string.crop_discard_text, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (v.getId() == R.id.discard) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private boolean save() {
		// Zeros make cropBitmap skip scaling entirely.
		Bitmap cropped = cropBitmap(mBitmap, mCropView.getCropRect(), mScale ? mOutputX : 0, mScale ? mOutputY : 0);

		File file = new File(mOutputUri.getPath());
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// compress reports failure as false rather than throwing, so that result becomes
			// save's result directly.
			return cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} catch (IOException e) {
			Log.e("CropImageActivity: cannot write " + file, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(e);
				}
			}
			// createBitmap can hand back the source itself when nothing is cut or scaled, so only
			// a distinct copy is recycled here; mBitmap is left for onDestroy.
			if (cropped != mBitmap) {
				cropped.recycle();
			}
		}
	}

	/**
	 * Cuts rect out of the bitmap and, when outputX and outputY are positive, scales it to that size.
	 */
	static Bitmap cropBitmap(Bitmap source, Rect rect, int outputX, int outputY) {
		Matrix matrix = null;
		if (outputX > 0 && outputY > 0) {
			matrix = new Matrix();
			// Each axis is scaled on its own, e.g. an 800x600 frame with output 400x300 gives 0.5
			// by 0.5; an output of another shape stretches the crop.
			matrix.setScale((float) outputX / rect.width(), (float) outputY / rect.height());
		}
		return Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
	}

	/**
	 * A file path ("/sdcard/x.jpg" or file://) or a content Uri.
	 */
	private Bitmap loadBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}

		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first pass fills only outWidth and outHeight without allocating pixels; a file
			// that is not an image leaves them unset, caught just below.
			bounds.inJustDecodeBounds = true;
			decode(uri, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Halves until the longer side fits, e.g. 4000x3000: 4000, 2000, then 1000 at
			// inSampleSize 4.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
				options.inSampleSize *= 2;
			}
			return decode(uri, options);
		} catch (IOException e) {
			Log.e("CropImageActivity: cannot read " + uri, e);
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		String scheme = uri.getScheme();
		// A Uri with no scheme is taken as a plain file path.
		if (scheme == null || "file".equals(scheme)) {
			return BitmapFactory.decodeFile(uri.getPath(), options);
		}

		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Shows the image fitted in the view, darkened outside the crop frame. The frame keeps its
	 * aspect ratio (or is the whole image when none is given) and follows the finger.
	 */
	public static class CropView extends View {

		private final Paint mOutsidePaint = new Paint();
		private final Paint mFramePaint = new Paint();
		private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		private Bitmap mImage;
		/**
		 * The frame in image pixels.
		 */
		private final Rect mCropRect = new Rect();
		/**
		 * Where the fitted image lies in view pixels; mScreenScale turns image pixels into view
		 * pixels.
		 */
		private final RectF mImageOnScreen = new RectF();
		private float mScreenScale = 1f;
		private float mLastX;
		private float mLastY;

		public CropView(Context context) {
			super(context);
			init();
		}

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		private void init() {
			mOutsidePaint.setColor(Color.argb(0x88, 0, 0, 0));
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(3f);
		}

		public void setImage(Bitmap image, int aspectX, int aspectY) {
			mImage = image;
			int width = image.getWidth();
			int height = image.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				// the largest frame of that shape that fits
				if ((long) width * aspectY > (long) height * aspectX) {
					width = height * aspectX / aspectY;
				} else {
					height = width * aspectY / aspectX;
				}
			}
			int left = (image.getWidth() - width) / 2;
			int top = (image.getHeight() - height) / 2;
			mCropRect.set(left, top, left + width, top + height);
			requestLayout();
			invalidate();
		}

		public Rect getCropRect() {
			return new Rect(mCropRect);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			updateImageOnScreen();
		}

		private void updateImageOnScreen() {
			if (mImage == null || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			// Fits the whole image, e.g. an 800x1000 view and a 1600x1200 image give min(0.5,
			// 0.83) = 0.5, an 800x600 picture 200 px from the top.
			mScreenScale = Math.min((float) getWidth() / mImage.getWidth(), (float) getHeight() / mImage.getHeight());
			float w = mImage.getWidth() * mScreenScale;
			float h = mImage.getHeight() * mScreenScale;
			float left = (getWidth() - w) / 2;
			float top = (getHeight() - h) / 2;
			mImageOnScreen.set(left, top, left + w, top + h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mImage == null) {
				return;
			}
			// Recomputed here as well because setImage can run after onSizeChanged already fired
			// with no image.
			updateImageOnScreen();
			canvas.drawBitmap(mImage, null, mImageOnScreen, mBitmapPaint);

			RectF frame = new RectF(
					mImageOnScreen.left + mCropRect.left * mScreenScale,
					mImageOnScreen.top + mCropRect.top * mScreenScale,
					mImageOnScreen.left + mCropRect.right * mScreenScale,
					mImageOnScreen.top + mCropRect.bottom * mScreenScale);
			// Four bands around the frame: top and bottom span the full width, left and right only
			// the frame's height, so no area is darkened twice.
			canvas.drawRect(mImageOnScreen.left, mImageOnScreen.top, mImageOnScreen.right, frame.top, mOutsidePaint);
			canvas.drawRect(mImageOnScreen.left, frame.bottom, mImageOnScreen.right, mImageOnScreen.bottom, mOutsidePaint);
			canvas.drawRect(mImageOnScreen.left, frame.top, frame.left, frame.bottom, mOutsidePaint);
			canvas.drawRect(frame.right, frame.top, mImageOnScreen.right, frame.bottom, mOutsidePaint);
			canvas.drawRect(frame, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mImage == null) {
				// Without an image, touches are not consumed.
				return false;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Finger movement is converted to image pixels; the last position only advances
				// once a move amounts to at least one image pixel, so slow drags add up instead of
				// rounding to nothing.
				int dx = Math.round((event.getX() - mLastX) / mScreenScale);
				int dy = Math.round((event.getY() - mLastY) / mScreenScale);
				if (dx != 0 || dy != 0) {
					moveCropRect(dx, dy);
					mLastX = event.getX();
					mLastY = event.getY();
				}
				return true;
			default:
				return super.onTouchEvent(event);
			}
		}

		/**
		 * The frame stays inside the image.
		 */
		private void moveCropRect(int dx, int dy) {
			// Clamps the step so the frame stops at the edges, e.g. left 200 and right 1400 in a
			// 1600-wide image allow dx from -200 to 200.
			dx = Math.max(-mCropRect.left, Math.min(dx, mImage.getWidth() - mCropRect.right));
			dy = Math.max(-mCropRect.top, Math.min(dy, mImage.getHeight() - mCropRect.bottom));
			mCropRect.offset(dx, dy);
			invalidate();
		}
	}
}
