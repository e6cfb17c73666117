/*
 * Draws the camera overlay on top of the preview: sensor readouts, a stability colour, focus and
 * zoom markers, the control icons and a thumbnail of the last capture. The host pushes state in
 * through the setters and updateSensors, which also requests a redraw. onDraw turns that state
 * into drawing and advances several per-frame counters, so the focus animation and the vibration
 * history move one step per drawn frame. A bitmap handed over by setCapture is shown once, copied
 * into mPreview and recycled; mPreviewState then stays 1 until updateSensors sees the
 * PreviewTimeoutHandler's timeout consumed. Save and focus requests come in through triggerShutter
 * or requestSave and are read back through consumeSaved, while dispMode and displTouch, changed by
 * cycleDisplay and toggleFullPreview, choose how much is drawn.
 */
package Cam.SILENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

final public class OverlayView extends View {
    /**
     * Angles from updateSensors, drawn as the Z, X and Y readouts and used for the tilt colour.
     */
    private float mOrientation = 0.0F;
    private float xangle = 0.0F;
    private float yangle = 0.0F;
    /**
     * Latest vibration reading from updateSensors. onDraw pushes it into vib0 each frame, so vib0
     * to vib4 hold the readings of the last five drawn frames, with vib4 the oldest.
     */
    private int mVibration = 0;
    private int vib0 = 0;
    private int vib1 = 0;
    private int vib2 = 0;
    private int vib3 = 0;
    private int vib4 = 0;
    private Bitmap mCapture = null;
    private Bitmap mPreview = null;
    /**
     * Read through isStable and set by onDraw from the vibration history. It can only become false
     * while steady shot is on.
     */
    private Boolean mStable = false;
    private Boolean mSteadyShot = false;
    private boolean mLightState = false;
    /**
     * 0 while no capture thumbnail is waiting, so a capture set by setCapture is drawn on the next
     * frame and updateSensors requests redraws. 1 after a capture was shown, until updateSensors
     * sees the timeout consumed.
     */
    private int mPreviewState = 0;
    /**
     * Frames counted since onDraw took a focus request. 0 means idle, and it never goes past 20.
     */
    private int mAfIconCount = 0;
    private Boolean mStartFocusing = false;
    private String mStatusText = "";
    private String mShotText = "";
    private String mCaptionText = "";
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Set by triggerShutter. The next frame consumes it and starts the focus animation.
     */
    private Boolean mFocusRequest = false;
    private int mZoomRatio = 0;
    /**
     * Preview size used for aspect ratios and source rectangles until setPreviewSize is called.
     */
    private int mCamWidth = 800;
    private int mCamHeight = 480;
    /**
     * Frames the focus brackets have been drawn in the current focus cycle.
     */
    private int mFocusFrameCount = 0;
    /**
     * Set after the first draw error, so the memory error toast is shown at most once for the life
     * of this view.
     */
    private boolean errorDispl = false;
    /**
     * mSaving marks a save in progress and is cleared only when updateSensors sees the timeout.
     * mIsSaved is set by a frame drawn while saving, and mSavePending holds until consumeSaved
     * reports the save.
     */
    private boolean mSaving = false;
    private boolean mIsSaved = false;
    private boolean mSavePending = false;
    private boolean rotated = false;
    private String lightMode = "0";
    /**
     * 2 draws everything. 1 draws the controls, focus brackets and zoom label but not the text
     * readouts, crosshair or bottom-left thumbnail. 0 hides all of these icons and readouts.
     */
    private int dispMode = 2;
    /**
     * True while the last preview is shown at full height. toggleFullPreview flips it, and a tap
     * in cycleDisplay, a save or a draw error clears it.
     */
    private boolean displTouch = false;
    private boolean tateMode = false;
    /**
     * Assigned only in updateSensors. onDraw calls startTimeout on it after showing a capture, so
     * updateSensors must have run before a capture is drawn.
     */
    PreviewTimeoutHandler mPreviewTimer;
    /**
     * After the constructor this is either 1 or 1.5, and it selects one of two fixed control
     * layouts.
     */
    private float scaledDensity = 1;
    private Bitmap afIcon;
    private Bitmap afIcon0;
    private Bitmap afIcon1;
    private Bitmap shutIcon;
    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    private Bitmap swIcon;
    private Bitmap refIcon;
    private Bitmap backIcon;
    private Bitmap noIcon;
    private Bitmap offIcon;
    private Bitmap onIcon;
    /**
     * Together with the external_key preference, decides whether the camera switch and refresh
     * icons are drawn.
     */
    private int cameraCount = 1;

    /**
     * Decodes every icon once with RGB_565 preferred, which takes two bytes per pixel instead of
     * four. Every onDraw then reuses these bitmaps instead of decoding them again.
     */
    public OverlayView(Context context) {
        super(context);
        Resources res = context.getResources();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        this.afIcon0 = BitmapFactory.decodeResource(res, R.drawable.af, opt);
        this.afIcon1 = BitmapFactory.decodeResource(res, R.drawable.af_2, opt);
        this.afIcon = BitmapFactory.decodeResource(res, R.drawable.af_3, opt);
        this.shutIcon = BitmapFactory.decodeResource(res, R.drawable.shutter, opt);
        this.zoomInIcon = BitmapFactory.decodeResource(res, R.drawable.zoombig, opt);
        this.zoomOutIcon = BitmapFactory.decodeResource(res, R.drawable.zoomsmall, opt);
        this.swIcon = BitmapFactory.decodeResource(res, R.drawable.icon_back_change, opt);
        this.refIcon = BitmapFactory.decodeResource(res, R.drawable.icon_refresh, opt);
        this.backIcon = BitmapFactory.decodeResource(res, R.drawable.icon_back, opt);
        // A reported density of 2.0 or more maps to 1.5 and anything lower maps to 1, so layouts
        // and icon source sizes have only two cases.
        this.scaledDensity = CameraActivity.getScaledDensity(context);
        // high density screens get larger controls
        if (scaledDensity < 2.0F) {
            this.scaledDensity = 1;
        } else {
            this.scaledDensity = 1.5F;
        }
        this.noIcon = BitmapFactory.decodeResource(res, R.drawable.nouse, opt);
        this.offIcon = BitmapFactory.decodeResource(res, R.drawable.light, opt);
        this.onIcon = BitmapFactory.decodeResource(res, R.drawable.lighton, opt);

    }

    /**
     * Recycling frees the kept thumbnail copy's pixels, so nothing may draw the old bitmap
     * afterwards. With no thumbnail kept, the call only leaves the field null.
     */
    public final void clearPreview() {
        if (mPreview != null) {
            mPreview.recycle();
        }
        mPreview = null;
    }

    /**
     * Stores the latest sensor values and flags for the next frame. When the timeout has been
     * consumed, the save flags clear and mPreviewState returns to 0 so a new capture can be shown.
     * A redraw is requested only in state 0, so while a thumbnail waits for its timeout the
     * overlay is not redrawn from here.
     */
    public final void updateSensors(float orientation, float xangle, float yangle, int vibration, PreviewTimeoutHandler previewTimer, Boolean steadyShot, Boolean tateMode) {
        mOrientation = orientation;
        this.xangle = xangle;
        this.yangle = yangle;
        mVibration = vibration;
        mPreviewTimer = previewTimer;
        mSteadyShot = steadyShot;
        this.tateMode = tateMode;
        if (mPreviewTimer.consumeTimeout()) {
            mSaving = false;
            mIsSaved = false;
            mPreviewState = 0;
        }
        if (mPreviewState == 0) {
            invalidate();
        }
    }

    /**
     * Zoom step. onDraw turns a positive value into a label and an inset frame; for example, 5
     * gives "Zoom : 1.5".
     */
    public final void setZoom(int zoomRatio) {
        mZoomRatio = zoomRatio;
    }

    /**
     * Sets the preview size that onDraw uses to place the controls next to the picture and to size
     * the thumbnails.
     */
    public final void setPreviewSize(int mCamWidth, int mCamHeight) {
        this.mCamWidth = mCamWidth;
        this.mCamHeight = mCamHeight;
    }

    /**
     * Hands a bitmap to the next onDraw in state 0, which draws it, keeps a copy and recycles it.
     * The caller must not use the bitmap after passing it.
     */
    public final void setCapture(Bitmap bitmap) {
        mCapture = bitmap;
    }

    /**
     * Only true arguments set the flags. Passing false never clears a save or focus request already
     * requested.
     */
    public final void triggerShutter(Boolean saving, Boolean focusRequest) {
        if (saving) {
            mSaving = true;
            mSavePending = true;
        }
        if (focusRequest) {
            mFocusRequest = focusRequest;
        }
    }

    /**
     * status is drawn top left with the vibration value in mode 2. shot is drawn while saving, and
     * caption over the full-height preview.
     */
    public final void setTexts(String status, String shot, String caption) {
        mStatusText = status;
        mShotText = shot;
        mCaptionText = caption;
    }

    /**
     * A lightMode of "1" or "2" shows the on or off light icon according to lightOn. Any other
     * value shows the unused icon.
     */
    public final void setMode(String lightMode, boolean lightOn) {
        this.lightMode = lightMode;
        this.mLightState = lightOn;
    }

    /**
     * When true, the next capture is turned 270 degrees before it is shown and copied.
     */
    public final void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    /**
     * A tap first leaves the full-height preview if it is shown. Otherwise it steps dispMode from
     * 2 to 1 to 0 and back to 2. With alldisp_key set, a tap always ends on 2. The camera count is
     * stored whether or not a tap occurred.
     */
    public final void cycleDisplay(boolean tapped, int cameraCount) {
        if (tapped) {
            if (displTouch) {
                displTouch = false;
            } else {
                if (dispMode == 0) {
                    dispMode = 2;
                } else if (dispMode == 1) {
                    dispMode = 0;
                } else if (dispMode == 2) {
                    dispMode = 1;
                }
            }
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean allDisp = sharedPreferences.getBoolean("alldisp_key", false);
            if (allDisp) {
                dispMode = 2;
            }
        }
        this.cameraCount = cameraCount;
    }

    /**
     * Value left by the last onDraw. It is true whenever steady shot was off at that frame.
     */
    public final boolean isStable() {
        return mStable;
    }

    /**
     * Size of the canvas at the last onDraw, and 0 before the first draw.
     */
    public final int getCanvasWidth() {
        return mWidth;
    }

    public final int getCanvasHeight() {
        return mHeight;
    }

    /**
     * Returns true once per save, and only after a frame has been drawn with the save flag set.
     * Both flags are cleared, so a second call returns false until the next save is drawn.
     */
    public final boolean consumeSaved() {
        if (mIsSaved && mSavePending) {
            mIsSaved = false;
            mSavePending = false;
            return true;
        }
        return false;
    }

    /**
     * Same effect as triggerShutter with saving true and no focus request.
     */
    public final void requestSave() {
        mSaving = true;
        mSavePending = true;
    }

    /**
     * Flips the full-height preview. It only shows when a thumbnail copy exists and the frame is
     * not saving.
     */
    public final void toggleFullPreview() {
        if (!displTouch) {
            displTouch = true;
        } else {
            displTouch = false;
        }
    }

    /**
     * Draws one frame from the stored state and also advances the per-frame counters, so the focus
     * animation and the vibration history depend on how often the view is invalidated. Any
     * OutOfMemoryError or Exception is caught, and a pending capture is then discarded so the
     * preview cycle still completes.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        try {
            // Read on each frame for external_key and alldisp is not needed here, so a change to
            // external_key shows on the next draw.
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            Paint paint = new Paint();
            paint.setTextSize(21);
            float canvasWidth = canvas.getWidth();
            float centerX = canvasWidth / 2.0F;
            float canvasHeight = canvas.getHeight();
            float centerY = canvasHeight / 2.0F;
            // Stored for getCanvasWidth and getCanvasHeight.
            mWidth = (int) canvasWidth;
            mHeight = (int) canvasHeight;

            float wc = mWidth;
            float hc = mHeight;

            // horizontal offset of the controls from the right edge
            int dX = 0;
            // dX is how far the camera picture falls short of the canvas width, so the controls
            // sit against the picture's right edge. For example, a 1280x720 canvas with an 800x480
            // preview gives 1280 - 720 * 1.667 = 80. A picture wider than the canvas fills its
            // width, so dX is 0. Negative results are clamped to 0.
            if (mWidth / mHeight >= mCamWidth / mCamHeight) {
                dX = (int) (mWidth - mHeight * ((float) mCamWidth / mCamHeight));
            }

            if (dX <= 0) {
                dX = 0;
            }

            // shift the vibration history
            vib4 = vib3;
            vib3 = vib2;
            vib2 = vib1;
            vib1 = vib0;
            vib0 = mVibration;

            // Text size follows the two density layouts: 22 at 1.5 and 16 at 1.
            if (scaledDensity >= 1.5) {
                paint.setTextSize(22);
            } else {
                paint.setTextSize(16);
            }
            paint.setColor(Color.RED);
            // Green, and stable, needs every recent reading at or near 0 and the current one at 0.
            // Yellow allows slightly higher values. mStable is only cleared while steady shot is
            // on, and it is forced true when it is off.
            if (vib3 <= 2 && vib2 <= 1 && vib1 <= 1 && vib0 <= 1 && mVibration <= 0) {
                mStable = true;
                paint.setColor(Color.GREEN);
            } else if (vib4 <= 3 && vib3 <= 2 && vib2 <= 2 && vib1 <= 2 && vib0 <= 2 && mVibration <= 1) {
                if (mSteadyShot) {
                    mStable = false;
                }
                paint.setColor(Color.YELLOW);
            } else {
                if (mSteadyShot) {
                    mStable = false;
                }
                paint.setColor(Color.RED);
            }
            if (dispMode == 2) {
                canvas.drawText(mStatusText + " " + Integer.toString(mVibration), 0, 20, paint);
            }
            if (!mSteadyShot) {
                mStable = true;
            }
            paint.setColor(Color.RED);
            // The tilt readout turns green when the device is level within 5 degrees, or near 180
            // either way, with yangle at least 75. With tateMode on, the Y line is drawn white and
            // the stricter 3 and 175 degree limits set the colour for the Z line.
            if (((xangle >= -5 && xangle <= 5) || xangle >= 170 || xangle <= -170) && yangle >= 75) {
                paint.setColor(Color.GREEN);
            }
            if (dispMode == 2) {
                canvas.drawText("X: " + Integer.toString((int) (xangle)), 0, 40, paint);
            }
            if (dispMode == 2) {
                if (tateMode) {
                    paint.setColor(Color.WHITE);
                    canvas.drawText("Y: " + Integer.toString((int) (yangle)), 0, 60, paint);
                    paint.setColor(Color.RED);
                    if (((xangle >= -3 && xangle <= 3) || xangle >= 175 || xangle <= -175) && yangle >= 75) {
                        paint.setColor(Color.GREEN);
                    }
                } else {
                    canvas.drawText("Y: " + Integer.toString((int) (yangle)), 0, 60, paint);
                }
            }
            if (dispMode == 2) {
                canvas.drawText("Z: " + Integer.toString((int) (mOrientation)), 0, 80, paint);
            }
            // While focusing, the green corner brackets around the centre are drawn for up to 41
            // frames, counted by mFocusFrameCount. After that the counter and mStartFocusing are
            // cleared. The centre crosshair appears only when no focus cycle is active.
            if (mStartFocusing || mAfIconCount != 0) {
                if (mStartFocusing) {
                    if (mFocusFrameCount <= 40) {
                        mFocusFrameCount++;
                        paint.setColor(Color.GREEN);
                        if (dispMode == 1 || dispMode == 2) {
                            canvas.drawLine(wc / 2 - 20, hc / 2 + 20, wc / 2 - 10, hc / 2 + 20, paint);
                            canvas.drawLine(wc / 2 + 20, hc / 2 + 20, wc / 2 + 10, hc / 2 + 20, paint);
                            canvas.drawLine(wc / 2 - 24, hc / 2 + 24, wc / 2 - 10, hc / 2 + 24, paint);
                            canvas.drawLine(wc / 2 + 24, hc / 2 + 24, wc / 2 + 10, hc / 2 + 24, paint);
                            canvas.drawLine(wc / 2 - 20, hc / 2 - 20, wc / 2 - 10, hc / 2 - 20, paint);
                            canvas.drawLine(wc / 2 + 20, hc / 2 - 20, wc / 2 + 10, hc / 2 - 20, paint);
                            canvas.drawLine(wc / 2 - 24, hc / 2 - 24, wc / 2 - 10, hc / 2 - 24, paint);
                            canvas.drawLine(wc / 2 + 24, hc / 2 - 24, wc / 2 + 10, hc / 2 - 24, paint);

                            canvas.drawLine(wc / 2 - 20, hc / 2 + 20, wc / 2 - 20, hc / 2 + 10, paint);
                            canvas.drawLine(wc / 2 - 20, hc / 2 - 20, wc / 2 - 20, hc / 2 - 10, paint);
                            canvas.drawLine(wc / 2 - 24, hc / 2 + 24, wc / 2 - 24, hc / 2 + 10, paint);
                            canvas.drawLine(wc / 2 - 24, hc / 2 - 24, wc / 2 - 24, hc / 2 - 10, paint);
                            canvas.drawLine(wc / 2 + 20, hc / 2 + 20, wc / 2 + 20, hc / 2 + 10, paint);
                            canvas.drawLine(wc / 2 + 20, hc / 2 - 20, wc / 2 + 20, hc / 2 - 10, paint);
                            canvas.drawLine(wc / 2 + 24, hc / 2 + 24, wc / 2 + 24, hc / 2 + 10, paint);
                            canvas.drawLine(wc / 2 + 24, hc / 2 - 24, wc / 2 + 24, hc / 2 - 10, paint);
                        }
                    } else {
                        mFocusFrameCount = 0;
                        mStartFocusing = false;
                    }
                }
            } else {
                if (dispMode == 2) {
                    canvas.drawLine(0, centerY, canvasWidth, centerY, paint);
                    canvas.drawLine(centerX, 0, centerX, canvasHeight, paint);
                }
            }
            paint.setColor(Color.WHITE);
            // Scale of the zoom frame is 1.1 plus a tenth per step, so 5 gives 1.6. A negative
            // ratio leaves it at 1 and shows no label, so the frame is drawn along the canvas
            // edges.
            float zoomCircle = 1.0f;
            if (mZoomRatio != 0) {
                if (mZoomRatio > 0) {
                    zoomCircle = (float) (1.1 + mZoomRatio * 0.1);
                    if (dispMode == 1 || dispMode == 2) {
                        // The label splits the step into tens and units, so 15 gives "Zoom : 2.5".
                        // Every value of 90 or more reads "Zoom : 10.0".
                        if (mZoomRatio > 0 && mZoomRatio <= 9) {
                            canvas.drawText("Zoom : 1." + Integer.toString(mZoomRatio), 0, 100, paint);
                        } else {
                            if (mZoomRatio >= 10 && mZoomRatio <= 19) {
                                canvas.drawText("Zoom : 2." + Integer.toString(mZoomRatio - 10), 0, 100, paint);
                            } else {
                                if (mZoomRatio >= 20 && mZoomRatio <= 29) {
                                    canvas.drawText("Zoom : 3." + Integer.toString(mZoomRatio - 20), 0, 100, paint);
                                } else {
                                    if (mZoomRatio >= 30 && mZoomRatio <= 39) {
                                        canvas.drawText("Zoom : 4." + Integer.toString(mZoomRatio - 30), 0, 100, paint);
                                    } else {
                                        if (mZoomRatio >= 40 && mZoomRatio <= 49) {
                                            canvas.drawText("Zoom : 5." + Integer.toString(mZoomRatio - 40), 0, 100, paint);
                                        } else {
                                            if (mZoomRatio >= 50 && mZoomRatio <= 59) {
                                                canvas.drawText("Zoom : 6." + Integer.toString(mZoomRatio - 50), 0, 100, paint);
                                            } else {
                                                if (mZoomRatio >= 60 && mZoomRatio <= 69) {
                                                    canvas.drawText("Zoom : 7." + Integer.toString(mZoomRatio - 60), 0, 100, paint);
                                                } else {
                                                    if (mZoomRatio >= 70 && mZoomRatio <= 79) {
                                                        canvas.drawText("Zoom : 8." + Integer.toString(mZoomRatio - 70), 0, 100, paint);
                                                    } else {
                                                        if (mZoomRatio >= 80 && mZoomRatio <= 89) {
                                                            canvas.drawText("Zoom : 9." + Integer.toString(mZoomRatio - 80), 0, 100, paint);
                                                        } else {
                                                            canvas.drawText("Zoom : 10.0", 0, 100, paint);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The frame is the canvas shrunk by zoomCircle about its centre. For a 1280 wide
            // canvas and zoomCircle 1.6, the inner width is 800 and the vertical edges sit at 240
            // and 1040. It is drawn in every display mode.
            if (mZoomRatio != 0) {
                canvas.drawLine((wc - wc / zoomCircle) / 2, (hc - hc / zoomCircle) / 2, wc - (wc - wc / zoomCircle) / 2, (hc - hc / zoomCircle) / 2, paint);
                canvas.drawLine((wc - wc / zoomCircle) / 2, hc - (hc - hc / zoomCircle) / 2, wc - (wc - wc / zoomCircle) / 2, hc - (hc - hc / zoomCircle) / 2, paint);
                canvas.drawLine((wc - wc / zoomCircle) / 2, (hc - hc / zoomCircle) / 2, (wc - wc / zoomCircle) / 2, hc - (hc - hc / zoomCircle) / 2, paint);
                canvas.drawLine(wc - (wc - wc / zoomCircle) / 2, (hc - hc / zoomCircle) / 2, wc - (wc - wc / zoomCircle) / 2, hc - (hc - hc / zoomCircle) / 2, paint);
            }
            Rect backRect = new Rect(0, 0, 0, 0);
            Rect switchRect = new Rect(0, 0, 0, 0);
            // There are two fixed layouts. Every x position is shifted left by dX so the controls
            // follow the picture's right edge.
            if (scaledDensity > 1) {
                backRect = new Rect(mWidth - 375 - dX - 125, mHeight - 75 - 25, mWidth - 375 + 375 - dX + 250, mHeight - 75 + 75 + 50);
                switchRect = new Rect(mWidth - 100 - dX, 0, mWidth - dX + 50, 150);
            } else {
                // At density 1 the back icon fills a 375 by 75 strip in the bottom right. For
                // example, a 1280 wide canvas with dX 80 places it from x 825 to 1200.
                backRect = new Rect(mWidth - 375 - dX, mHeight - 75, mWidth - 375 + 375 - dX, mHeight - 75 + 75);
                switchRect = new Rect(mWidth - 75 - dX, 0, mWidth - dX, 75);
            }
            // Source rectangles take the top left of each icon at the size for the layout: 250 by
            // 50 for the back icon at density 1, and 375 by 75 at 1.5.
            Rect backSrc = new Rect(0, 0, (int) (250 * scaledDensity), (int) (50 * scaledDensity));
            Rect switchSrc = new Rect(0, 0, (int) (50 * scaledDensity), (int) (50 * scaledDensity));
            if (dispMode == 1 || dispMode == 2) {
                canvas.drawBitmap(this.backIcon, backSrc, backRect, null);
                // The switch icon appears only when there is more than one camera or the
                // external_key preference is set.
                if (cameraCount > 1 || sharedPreferences.getBoolean("external_key", false)) {
                    canvas.drawBitmap(this.swIcon, switchSrc, switchRect, null);
                }
            }
            Rect iconSrc = new Rect(0, 0, 0, 0);
            Rect shutterRect = new Rect(0, 0, 0, 0);
            Rect afRect = new Rect(0, 0, 0, 0);
            Rect zoomInRect = new Rect(0, 0, 0, 0);
            Rect zoomOutRect = new Rect(0, 0, 0, 0);
            Rect lightRect = new Rect(0, 0, 0, 0);
            Rect refreshRect = new Rect(0, 0, 0, 0);
            // At density 1.5 each icon is 80 pixels square and they sit 100 apart. At density 1
            // they are 30 square and 75 apart. For a 1280 wide canvas with dX 80 at density 1, the
            // shutter spans x 1150 to 1180 and the focus icon spans 1075 to 1105.
            if (scaledDensity > 1) {
                // The source square is 45 pixels at this density.
                iconSrc = new Rect(0, 0, (int) (30 * scaledDensity), (int) (30 * scaledDensity));
                shutterRect = new Rect(mWidth - 75 - dX, mHeight - 75, mWidth - 75 + 50 + 30 - dX, mHeight - 75 + 50 + 30);
                afRect = new Rect(mWidth - 175 - dX, mHeight - 75, mWidth - 175 + 50 + 30 - dX, mHeight - 75 + 50 + 30);
                zoomInRect = new Rect(mWidth - 275 - dX, mHeight - 75, mWidth - 275 + 50 + 30 - dX, mHeight - 75 + 50 + 30);
                zoomOutRect = new Rect(mWidth - 375 - dX, mHeight - 75, mWidth - 375 + 50 + 30 - dX, mHeight - 75 + 50 + 30);
                lightRect = new Rect(mWidth - 475 - dX, mHeight - 75, mWidth - 475 + 50 + 30 - dX, mHeight - 75 + 50 + 30);
                refreshRect = new Rect(mWidth - 75 - dX, 25, mWidth - 75 - dX + 75, 100);
            } else {
                iconSrc = new Rect(0, 0, 30, 30);
                shutterRect = new Rect(mWidth - 50 - dX, mHeight - 50, mWidth - 50 + 30 - dX, mHeight - 50 + 30);
                afRect = new Rect(mWidth - 125 - dX, mHeight - 50, mWidth - 125 + 30 - dX, mHeight - 50 + 30);
                zoomInRect = new Rect(mWidth - 200 - dX, mHeight - 50, mWidth - 200 + 30 - dX, mHeight - 50 + 30);
                zoomOutRect = new Rect(mWidth - 275 - dX, mHeight - 50, mWidth - 275 + 30 - dX, mHeight - 50 + 30);
                lightRect = new Rect(mWidth - 350 - dX, mHeight - 50, mWidth - 350 + 30 - dX, mHeight - 50 + 30);
                refreshRect = new Rect(mWidth - 50 - dX, 25, mWidth - 50 - dX + 30, 55);
            }
            if (dispMode == 1 || dispMode == 2) {
                canvas.drawBitmap(this.shutIcon, iconSrc, shutterRect, null);
            }
            if ((dispMode == 1 || dispMode == 2) && (cameraCount > 1 || sharedPreferences.getBoolean("external_key", false))) {
                canvas.drawBitmap(this.refIcon, iconSrc, refreshRect, null);
            }
            // Focus animation state machine. A focus request (mFocusRequest) is consumed on the
            // first frame and starts mAfIconCount counting. From 10 frames on the steady af icon
            // is shown, and at 20 the counter returns to 0. For example, frames 1 to 9 show
            // afIcon1, frames 10 to 19 show afIcon, and then the idle afIcon0.
            if (mFocusRequest || mAfIconCount != 0) {
                if (!mFocusRequest && mAfIconCount >= 10) {
                    mStartFocusing = true;
                    mAfIconCount++;
                    if (dispMode == 1 || dispMode == 2) {
                        canvas.drawBitmap(this.afIcon, iconSrc, afRect, null);
                    }
                    if (mAfIconCount >= 20) {
                        mFocusRequest = false;
                        mAfIconCount = 0;
                    }
                } else {
                    mFocusRequest = false;
                    mStartFocusing = true;
                    mAfIconCount++;
                    if (dispMode == 1 || dispMode == 2) {
                        canvas.drawBitmap(this.afIcon1, iconSrc, afRect, null);
                    }
                }
            } else {
                if (dispMode == 1 || dispMode == 2) {
                    canvas.drawBitmap(this.afIcon0, iconSrc, afRect, null);
                }
            }
            if (dispMode == 1 || dispMode == 2) {
                canvas.drawBitmap(this.zoomInIcon, iconSrc, zoomInRect, null);
                canvas.drawBitmap(this.zoomOutIcon, iconSrc, zoomOutRect, null);
            }
            // Light modes "1" and "2" select the light icon by mLightState. Any other value
            // shows the unused icon.
            if (!lightMode.equals("1") && !lightMode.equals("2")) {
                if (dispMode == 1 || dispMode == 2 && noIcon != null) {
                    canvas.drawBitmap(this.noIcon, iconSrc, lightRect, null);
                }
            } else if (!mLightState) {
                if (dispMode == 1 || dispMode == 2 && offIcon != null) {
                    canvas.drawBitmap(this.offIcon, iconSrc, lightRect, null);
                }
            } else {
                if (dispMode == 1 || dispMode == 2 && onIcon != null) {
                    canvas.drawBitmap(this.onIcon, iconSrc, lightRect, null);
                }
            }
            // While saving, each frame drops the kept thumbnail, draws the shot text, closes the
            // full-height preview and marks the save as drawn for consumeSaved. mSaving stays set
            // until updateSensors sees the timeout, so this repeats on every frame until then.
            if (mSaving) {
                if (mPreview != null) {
                    mPreview.recycle();
                }
                mPreview = null;
                paint.setColor(Color.GREEN);
                canvas.drawText(mShotText, 120, 60, paint);
                mIsSaved = true;
                displTouch = false;
            }
            // At most one of three picture views is drawn per frame: the full-height preview, the
            // bottom-left thumbnail in mode 2, or a newly set capture.
            if (mPreview != null && displTouch) {
                Rect rect_src = new Rect(0, 0, mCamWidth, mCamHeight);
                // The preview is scaled to the full canvas height and keeps its aspect. For 800 by
                // 480 at height 720, the width is 800 * 720 / 480 + 1 = 1201.
                Rect rect_dst = new Rect(0, 0, ((mCamWidth * mHeight) / mCamHeight) + 1, mHeight);
                canvas.drawBitmap(mPreview, rect_src, rect_dst, paint);
                paint.setColor(Color.GREEN);
                canvas.drawText(mCaptionText, 20, 20, paint);
            } else if (mPreview != null && dispMode == 2) {
                Rect rect_src = new Rect(0, 0, mCamWidth, mCamHeight);
                // A 150 pixel wide thumbnail sits in the bottom-left corner. Its height comes from
                // the preview aspect in integer arithmetic, so 150 * 480 / 800 = 90.
                Rect rect_dst = new Rect(0, mHeight - 150 * mCamHeight / mCamWidth, 150, mHeight);
                canvas.drawBitmap(mPreview, rect_src, rect_dst, paint);
                paint.setColor(Color.MAGENTA);
                canvas.drawLine(0, mHeight - 150 * mCamHeight / mCamWidth, 150, mHeight - 150 * mCamHeight / mCamWidth, paint);
                canvas.drawLine(0, mHeight - 150 * mCamHeight / mCamWidth, 0, mHeight, paint);
                canvas.drawLine(0, mHeight, 150, mHeight, paint);
                canvas.drawLine(150, mHeight - 150 * mCamHeight / mCamWidth, 150, mHeight, paint);
            } else if (mCapture != null && mPreviewState == 0) {
                Matrix matrix = new Matrix();
                if (rotated) {
                    matrix.postRotate(270);
                }
                int width = mCapture.getWidth();
                int height = mCapture.getHeight();
                // The capture is copied through the matrix, turned 270 degrees when rotated is
                // set, so mCapture can be recycled below. mPreview keeps an RGB_565 copy for the
                // later thumbnail and full-screen branches.
                Bitmap cropped = Bitmap.createBitmap(mCapture, 0, 0, width, height, matrix, true);
                mPreview = cropped.copy(Bitmap.Config.RGB_565, true);
                Rect rect_src = new Rect(0, 0, mCamWidth, mCamHeight);
                // The capture is drawn 200 pixels wide and ends at y 200. For 800 by 480, the top
                // is 200 - 120 = 80.
                Rect rect_dst = new Rect(140, 200 - (200 * mCamHeight / mCamWidth), 340, 200);
                canvas.drawBitmap(cropped, rect_src, rect_dst, paint);
                paint.setColor(Color.MAGENTA);
                canvas.drawLine(140, 200 - (200 * mCamHeight / mCamWidth), 340, 200 - (200 * mCamHeight / mCamWidth), paint);
                canvas.drawLine(140, 200 - (200 * mCamHeight / mCamWidth), 140, 200, paint);
                canvas.drawLine(140, 200, 340, 200, paint);
                canvas.drawLine(340, 200 - (200 * mCamHeight / mCamWidth), 340, 200, paint);
                if (mCapture != null) {
                    mCapture.recycle();
                }
                mCapture = null;
                // State 1 and the timeout keep this capture view from being replaced until
                // updateSensors consumes the timeout.
                mPreviewState = 1;
                mPreviewTimer.startTimeout(3000L);
            }
        } catch (OutOfMemoryError ex) {
            if (!errorDispl) {
                errorDispl = true;
                Toast.makeText(getContext(), getContext().getText(R.string.MemErr).toString(), Toast.LENGTH_LONG).show();
            }
            if (mCapture != null && mPreviewState == 0) {
                if (mCapture != null) {
                    mCapture.recycle();
                }
                mCapture = null;
                mPreviewState = 1;
                displTouch = false;
                mPreviewTimer.startTimeout(3000L);
            }
        } catch (Exception ex) {
            if (!errorDispl) {
                errorDispl = true;
                Toast.makeText(getContext(), getContext().getText(R.string.MemErr).toString(), Toast.LENGTH_LONG).show();
            }
            if (mCapture != null && mPreviewState == 0) {
                if (mCapture != null) {
                    mCapture.recycle();
                }
                mCapture = null;
                mPreviewState = 1;
                displTouch = false;
                mPreviewTimer.startTimeout(3000L);
            }
        }
    }
}
