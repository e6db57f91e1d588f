package com.ixvivik.kd.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvivik.kd.AppGlobalVar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera preview whose picture size can be chosen from the camera's list. The preview size follows
 * the picture's aspect ratio, so the preview shows what the picture will hold.
 * A picture is taken in two steps: takepicture() shoots and enables the save and cancel buttons,
 * then takepicture_save() writes it with the overlay texts drawn in, or takepicture_cancel()
 * drops it. Either one restarts the preview.
 */
public class ResizableCameraPreview extends CameraPreview {
	private static final String TAG = "ResizableCameraPreview";

	/**
	 * One text shown over the preview: a sensor panel button and what it shows.
	 */
	private static class Overlay {
		Button mButton;
		String mText;
		// position of the button's top left corner as a fraction of the preview frame
		float mX, mY;
		int mColor;
		// in scaled pixels, as Button.setTextSize
		float mSize;
	}

	private RelativeLayout mMainLayout;
	private Button mBtnSave, mBtnCancel;
	private List<Camera.Size> mPictureSizes;

	private Overlay mText1 = new Overlay();
	private Overlay mText2 = new Overlay();
	private Button mTimestamp = null;

	private boolean mTakingPicture = false;
	private byte[] mPictureData = null;

	// index of the picture size in use in getSupportedPictureSizes()
	public int picturesize_pos;
	// width of mainLayout right of the shown preview, for views aligned to the preview's right edge
	public int timestamp_left_margin = 0;

	/**
	 * pictureSizePosition is an index into getSupportedPictureSizes(); -1 takes the largest size.
	 * keepPreviewSize true leaves the camera's own preview size instead of matching it to the
	 * picture.
	 */
	public ResizableCameraPreview(Activity activity, RelativeLayout mainLayout, int cameraId, LayoutMode mode,
			boolean keepPreviewSize, Button btnSave, Button btnCancel, int pictureSizePosition) {
		super(activity, cameraId, mode);
		mMainLayout = mainLayout;
		mBtnSave = btnSave;
		mBtnCancel = btnCancel;

		Camera.Parameters params = mCamera.getParameters();
		mPictureSizes = params.getSupportedPictureSizes();
		if (pictureSizePosition < 0) {
			pictureSizePosition = largestSizeIndex(mPictureSizes);
		}
		picturesize_pos = pictureSizePosition;
		Camera.Size pictureSize = mPictureSizes.get(picturesize_pos);
		params.setPictureSize(pictureSize.width, pictureSize.height);

		if (!keepPreviewSize) {
			mPreviewSize = previewSizeFor(params.getSupportedPreviewSizes(), pictureSize);
			params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		}
		mCamera.setParameters(params);
		Log.i(TAG, "picture " + pictureSize.width + "x" + pictureSize.height + ", preview " + mPreviewSize.width + "x" + mPreviewSize.height);
	}

	public List<Camera.Size> getSupportedPictureSizes() {
		return mPictureSizes;
	}

	private static int largestSizeIndex(List<Camera.Size> sizes) {
		int index = 0;
		for (int i = 1; i < sizes.size(); i++) {
			Camera.Size s = sizes.get(i);
			Camera.Size best = sizes.get(index);
			if ((long) s.width * s.height > (long) best.width * best.height)
				index = i;
		}
		return index;
	}

	/**
	 * The largest preview size with the picture's aspect ratio. When none has it, the one whose
	 * ratio comes nearest. Example: for a 800x600 picture out of 320x240, 640x480 and 640x360 this
	 * is 640x480.
	 */
	private static Camera.Size previewSizeFor(List<Camera.Size> previewSizes, Camera.Size picture) {
		float ratio = (float) picture.width / picture.height;
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size s : previewSizes) {
			float diff = Math.abs((float) s.width / s.height - ratio);
			// ratios within 0.01 count as the same
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The preview sits at the left of mainLayout, so this is the room right of it.
		timestamp_left_margin = Math.max(0, mMainLayout.getWidth() - getMeasuredWidth());
	}

	/**
	 * Text of the first sensor panel, to be drawn into a saved picture. x and y place the button's
	 * top left corner as a fraction of the preview frame, size is in scaled pixels. The text is
	 * HTML as shown on the button; null draws nothing.
	 */
	public void setText1(Button button, String text, float x, float y, int color, float size) {
		setOverlay(mText1, button, text, x, y, color, size);
	}

	/**
	 * Text of the second sensor panel, as setText1.
	 */
	public void setText2(Button button, String text, float x, float y, int color, float size) {
		setOverlay(mText2, button, text, x, y, color, size);
	}

	private void setOverlay(Overlay overlay, Button button, String text, float x, float y, int color, float size) {
		overlay.mButton = button;
		overlay.mText = text;
		overlay.mX = x;
		overlay.mY = y;
		overlay.mColor = color;
		overlay.mSize = size;
	}

	/**
	 * The timestamp button shown at the preview's bottom right, or null for no timestamp.
	 */
	public void setTimestamp(Button timestamp) {
		mTimestamp = timestamp;
	}

	/**
	 * Shoots a picture. The preview stops on it until save or cancel, which the picture enables.
	 * Nothing happens while a picture is being taken or waits.
	 */
	public void takepicture() {
		if (mTakingPicture || mPictureData != null)
			return;
		mTakingPicture = true;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				mTakingPicture = false;
				mPictureData = data;
				mBtnSave.setEnabled(true);
				mBtnCancel.setEnabled(true);
			}
		});
	}

	/**
	 * Writes the picture taken, with the sensor texts and the timestamp drawn where they show on
	 * the preview, as a JPEG file in AppGlobalVar.DIR_EXT_PICTURE. The preview then runs again.
	 */
	public void takepicture_save() {
		Bitmap shot = BitmapFactory.decodeByteArray(mPictureData, 0, mPictureData.length);
		if (shot == null) {
			Log.e(TAG, "the picture taken is no image");
		} else {
			Bitmap picture = drawPicture(shot);
			shot.recycle();

			File dir = AppGlobalVar.DIR_EXT_PICTURE;
			dir.mkdirs();
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
			File file = new File(dir, name);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
				} finally {
					out.close();
				}
				MediaScannerConnection.scanFile(mActivity, new String[] { file.getAbsolutePath() }, null, null);
				Toast.makeText(mActivity, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Log.e(TAG, "saving " + file + " failed", e);
			}
			picture.recycle();
		}
		endPicture();
	}

	/**
	 * Drops the picture taken; the preview runs again.
	 */
	public void takepicture_cancel() {
		endPicture();
	}

	private void endPicture() {
		mPictureData = null;
		mBtnSave.setEnabled(false);
		mBtnCancel.setEnabled(false);
		startPreview();
	}

	/**
	 * The shot turned upright as the preview shows it, with the overlays drawn in. Screen sizes
	 * are scaled by picture width / shown preview width.
	 */
	private Bitmap drawPicture(Bitmap shot) {
		int rotation;
		if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			rotation = (camera_orientation + camera_angle) % 360;
		else
			rotation = (camera_orientation - camera_angle + 360) % 360;

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		RectF bounds = new RectF(0, 0, shot.getWidth(), shot.getHeight());
		matrix.mapRect(bounds);
		matrix.postTranslate(-bounds.left, -bounds.top);

		Bitmap picture = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawBitmap(shot, matrix, null);

		float ratio = (float) picture.getWidth() / getWidth();
		drawOverlay(canvas, mText1, ratio);
		drawOverlay(canvas, mText2, ratio);

		if (mTimestamp != null) {
			drawText(canvas, mTimestamp, mTimestamp.getText(), mTimestamp.getCurrentTextColor(), mTimestamp.getTextSize() * ratio,
					picture.getWidth() - mTimestamp.getWidth() * ratio, picture.getHeight() - mTimestamp.getHeight() * ratio, ratio);
		}
		return picture;
	}

	/**
	 * The panel button stands at x * frame width * scalefactor on the screen (and so for y).
	 */
	private void drawOverlay(Canvas canvas, Overlay overlay, float ratio) {
		if (overlay.mText == null || overlay.mButton == null)
			return;
		float left = overlay.mX * mPreviewSize.width * scalefactor * ratio;
		float top = overlay.mY * mPreviewSize.height * scalefactor * ratio;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, overlay.mSize, getResources().getDisplayMetrics()) * ratio;
		drawText(canvas, overlay.mButton, Html.fromHtml(overlay.mText), overlay.mColor, textSize, left, top, ratio);
	}

	/**
	 * Draws text as the button shows it: wrapped to the button's text width, centred in it and
	 * changed by its transformation (capitals). left and top place the button on the picture.
	 */
	private static void drawText(Canvas canvas, Button button, CharSequence text, int color, float textSize, float left, float top, float ratio) {
		TransformationMethod transformation = button.getTransformationMethod();
		if (transformation != null)
			text = transformation.getTransformation(text, button);

		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		float boxWidth = (button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight()) * ratio;
		float boxHeight = (button.getHeight() - button.getTotalPaddingTop() - button.getTotalPaddingBottom()) * ratio;
		int width = (int) Math.ceil(boxWidth > 0 ? boxWidth : Layout.getDesiredWidth(text, paint));
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
				.setAlignment(Layout.Alignment.ALIGN_CENTER).build();

		canvas.save();
		canvas.translate(left + button.getTotalPaddingLeft() * ratio, top + button.getTotalPaddingTop() * ratio + Math.max(0, (boxHeight - layout.getHeight()) / 2));
		layout.draw(canvas);
		canvas.restore();
	}
}
