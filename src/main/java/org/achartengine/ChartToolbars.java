/*
 * Draws a floating two-column toolbar of chart icons on a GraphicalView and turns touches on it
 * into button modes. The icons are painted into an off-screen bitmap only when a state change sets
 * mToolbarIconInvalidate, and draw copies a window of that bitmap, scrolled by toolbar_scroll_y
 * when the view is too short to show it all. A touch on the toolbar goes through onToolbarTouched:
 * down shows an icon pressed, move scrolls the strip, and up calls onToolbarButtonClicked. That
 * method updates the toggle states and down flags through clearState and reports to the
 * OnDataListener. mToolbarRect is set only in draw, so hit tests depend on an earlier draw call.
 */
package org.achartengine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.koreadigital.common.ArrayUtil;
import com.ixvivik.kd.AppGlobalVar;

public class ChartToolbars
{
    /**
     * Called once per click, after the view is invalidated; isActive is true only when table,
     * selection, move or delete is toggled on.
     */
    public interface OnDataListener {
        public void onClickHandler(TOOLBARBUTTON buttonID, boolean isActive);
    }

    public enum ButtonState
    {
        SELECTED,
        DESELECTED
    }

    /**
     * The constructor argument plus two gives the number of icon slots, so 10 gives 12 and 12
     * gives 14, matching the lengths of the icon lists the constructor builds.
     */
    public enum ToolbarType
    {
        TB_TYPE_TIME_CHART(10),
        TB_TYPE_XY_CHART(10),
        TB_TYPE_TABLE(10),
        TB_TYPE_GAGE(10),
        CHROMIUM_TIME_CHART(12),
        CHROMIUM_XY_CHART(12),
        CHROMIUM_TABLE(12),
        CHROMIUM_GAGE(12);

        public final int mIconCount;

        ToolbarType(int count)
        {
            mIconCount = count + 2;
        }
    }

    public static final int TOOLBAR_VERTITAL_MARGIN = AChartRes.getInstance().mToolbarVerticalMargin;
    public static final int TOOLBAR_HORIZONTAL_MARGIN = AChartRes.getInstance().mToolbarHorizontalMargin;
    private static final int TOOLBAR_ICON_WIDTH = AChartRes.getInstance().mToolbarIconWidth;
    private static final int TOOLBAR_ICON_HEIGHT = AChartRes.getInstance().mToolbarIconHeight;
    public int mToolbarHeight;
    public int mToolbarWidth;
    private ToolbarType mToolbarType;
    private GraphicalView grpView;
    private RectF mToolbarRect;
    private Bitmap mBitmapBuffer;
    private Canvas mToolbarCanvas;
    private boolean mToolbarPressed;
    private ButtonState mTableButtonState = ButtonState.DESELECTED;
    private ButtonState mSelectionButtonState = ButtonState.DESELECTED;
    private ButtonState mEraseChartButtonState = ButtonState.DESELECTED;
    private ButtonState mMoveButtonState = ButtonState.DESELECTED;

    /**
     * Indexed by TOOLBARBUTTON ordinal, unlike mToolbarIconDisabled, which is read by position in
     * mToolbarIconList.
     */
    private boolean[]mToolbarIconStateDown;
    private boolean[]mToolbarIconDisabled;
    /**
     * Marks the bitmap stale; draw repaints it once and clears the flag, so changes to icon state
     * need this set to show.
     */
    private boolean mToolbarIconInvalidate;
    private TOOLBARBUTTON[] mToolbarIconList;

    private float toolbar_oldX;
    private float toolbar_oldY;
    private boolean toolbar_move_flg;
    /**
     * Pixels scrolled into the bitmap, kept between 0 and the full height minus the visible
     * height; draw resets it to 0 whenever the whole toolbar fits.
     */
    public float toolbar_scroll_y = 0;

    private Resources mResources;

    public OnDataListener mOnDataListener = null;

    public void setOnDataListener(OnDataListener onDataListener) {
        mOnDataListener = onDataListener;
    }

    /**
     * Only table and time-chart layouts are chosen here: a chart name starting with "TableChart"
     * gives a table type and any other name gives a time-chart type, each in a Chromium variant
     * when AppGlobalVar reports it. The point button starts down, and the invalidate flag starts
     * set so the first draw paints the bitmap.
     */
    public ChartToolbars(GraphicalView grpView, String chartName)
    {
        mToolbarPressed = false;
        toolbar_move_flg = false;
        mResources = AChartRes.getInstance().getResources();

        this.grpView = grpView;
        mToolbarRect = new RectF();

        mToolbarIconStateDown = new boolean[TOOLBARBUTTON.values().length];
        mToolbarIconDisabled = new boolean[TOOLBARBUTTON.values().length];
        ArrayUtil.fill(mToolbarIconStateDown, 0, mToolbarIconStateDown.length, false);
        mToolbarIconStateDown[TOOLBARBUTTON.TBB_POINT.ordinal()] = true;
        mToolbarIconInvalidate = true;

        if (chartName.startsWith("TableChart")){
            if (true == AppGlobalVar.isChromium())
            {
                mToolbarType = ToolbarType.CHROMIUM_TABLE;
            }
            else
            {
                mToolbarType = ToolbarType.TB_TYPE_TABLE;
            }

        } else {
            if (true == AppGlobalVar.isChromium())
            {
                mToolbarType = ToolbarType.CHROMIUM_TIME_CHART;
            }
            else
            {
                mToolbarType = ToolbarType.TB_TYPE_TIME_CHART;
            }
        }
        switch (mToolbarType)
        {
            case TB_TYPE_TABLE:
                // For table layouts, positions 3 onward are greyed out, leaving only point,
                // capture and move usable.
                mToolbarIconDisabled[3] = true;
                mToolbarIconDisabled[4] = true;
                mToolbarIconDisabled[5] = true;
                mToolbarIconDisabled[6] = true;
                mToolbarIconDisabled[7] = true;
                mToolbarIconDisabled[8] = true;
                mToolbarIconDisabled[9] = true;
                mToolbarIconDisabled[10] = true;
                mToolbarIconDisabled[11] = true;
                // fall through: table uses the chart icon list
            case TB_TYPE_TIME_CHART:
            case TB_TYPE_XY_CHART:
            case TB_TYPE_GAGE:
                mToolbarIconList = new TOOLBARBUTTON[mToolbarType.mIconCount];
                mToolbarIconList [0] = TOOLBARBUTTON.TBB_POINT;
                mToolbarIconList [1] = TOOLBARBUTTON.TBB_CAPTURE;
                mToolbarIconList [2] = TOOLBARBUTTON.TBB_MOVE;
                mToolbarIconList [3] = TOOLBARBUTTON.TBB_ZOOM_FIT;
                mToolbarIconList [4] = TOOLBARBUTTON.TBB_SELECTION;
                mToolbarIconList [5] = TOOLBARBUTTON.TBB_DELETE;
                mToolbarIconList [6] = TOOLBARBUTTON.TBB_ANALYZE;
                mToolbarIconList [7] = TOOLBARBUTTON.TBB_GARBAGE;
                mToolbarIconList [8] = TOOLBARBUTTON.TBB_TABLE;
                mToolbarIconList [9] = TOOLBARBUTTON.TBB_SETTING;
                mToolbarIconList [10] = TOOLBARBUTTON.TBB_SCON_LEFT;
                mToolbarIconList [11] = TOOLBARBUTTON.TBB_SCON_RIGHT;
                break;
            case CHROMIUM_TABLE:
                mToolbarIconDisabled[3] = true;
                mToolbarIconDisabled[4] = true;
                mToolbarIconDisabled[5] = true;
                mToolbarIconDisabled[6] = true;
                mToolbarIconDisabled[7] = true;
                mToolbarIconDisabled[8] = true;
                mToolbarIconDisabled[9] = true;
                mToolbarIconDisabled[10] = true;
                mToolbarIconDisabled[11] = true;
                mToolbarIconDisabled[12] = true;
                mToolbarIconDisabled[13] = true;
                // fall through: table uses the chart icon list
            case CHROMIUM_GAGE:
            case CHROMIUM_TIME_CHART:
            case CHROMIUM_XY_CHART:
                // The Chromium list inserts zoom in and zoom out at positions 10 and 11, which
                // pushes the two scroll buttons to the end.
                mToolbarIconList = new TOOLBARBUTTON[mToolbarType.mIconCount];
                mToolbarIconList [0] = TOOLBARBUTTON.TBB_POINT;
                mToolbarIconList [1] = TOOLBARBUTTON.TBB_CAPTURE;
                mToolbarIconList [2] = TOOLBARBUTTON.TBB_MOVE;
                mToolbarIconList [3] = TOOLBARBUTTON.TBB_ZOOM_FIT;
                mToolbarIconList [4] = TOOLBARBUTTON.TBB_SELECTION;
                mToolbarIconList [5] = TOOLBARBUTTON.TBB_DELETE;
                mToolbarIconList [6] = TOOLBARBUTTON.TBB_ANALYZE;
                mToolbarIconList [7] = TOOLBARBUTTON.TBB_GARBAGE;
                mToolbarIconList [8] = TOOLBARBUTTON.TBB_TABLE;
                mToolbarIconList [9] = TOOLBARBUTTON.TBB_SETTING;
                mToolbarIconList [10] = TOOLBARBUTTON.TBB_ZOOM_IN;
                mToolbarIconList [11] = TOOLBARBUTTON.TBB_ZOOM_OUT;
                mToolbarIconList [12] = TOOLBARBUTTON.TBB_SCON_LEFT;
                mToolbarIconList [13] = TOOLBARBUTTON.TBB_SCON_RIGHT;
                break;
            default:
               break;
        }

        // Two icon columns plus margin; the height gives one row of icon height plus 3 for every
        // two slots. For example, with an icon height of 40 and 12 slots it is 43 * 12 / 2 + 10 =
        // 268.
        mToolbarWidth  = TOOLBAR_ICON_WIDTH * 2 + 10;
        mToolbarHeight = (TOOLBAR_ICON_HEIGHT + 3) * mToolbarType.mIconCount / 2 + 10;

        mBitmapBuffer = Bitmap.createBitmap(mToolbarWidth, mToolbarHeight, Bitmap.Config.ARGB_8888);
        mToolbarCanvas = new Canvas(mBitmapBuffer);
    }

    /**
     * Places the toolbar 30 px in from the clip's right edge and copies the visible part of the
     * icon bitmap into it. v_height is the view height used to clip the bottom.
     */
    public void draw(Canvas canvas, Rect clipRect, int v_height, Paint paint)
    {
        if (mToolbarIconInvalidate)
        {
            updateCanvas();
            mToolbarIconInvalidate = false;
        }

        mToolbarRect.left = clipRect.right - mToolbarWidth - 30;
        mToolbarRect.top = clipRect.top + TOOLBAR_HORIZONTAL_MARGIN;
        mToolbarRect.right = mToolbarRect.left + mToolbarWidth;
        mToolbarRect.bottom = mToolbarRect.top + mToolbarHeight;

        // When the toolbar would reach within 30 px of the view bottom, it is cut to end 40 px
        // above it, which makes it shorter than the bitmap and enables scrolling.
        if (mToolbarRect.bottom > v_height-30) mToolbarRect.bottom = v_height-40;

        canvas.drawRoundRect(mToolbarRect, 5, 5, paint);

        //Toolbar Scroll Indicator
        if(mToolbarRect.height() < mToolbarHeight) {
            RectF scrollIndicator = new RectF();
            scrollIndicator.left = mToolbarRect.right - 1 + 3;
            scrollIndicator.right = scrollIndicator.left +3 ;
            // The indicator is half the visible height and moves by half the visible height across
            // the full scroll range. For example, with 268 full and 200 visible, the maximum
            // scroll is 68, and 68 * (100 / 68) moves it down by 100.
            scrollIndicator.top = mToolbarRect.top + 2 + (toolbar_scroll_y * ((mToolbarRect.height()/2)/((float)mToolbarHeight - mToolbarRect.height())));
            scrollIndicator.bottom = scrollIndicator.top + mToolbarRect.height()/2;
            canvas.drawRoundRect(scrollIndicator, 3, 3, paint);
        } else {
            toolbar_scroll_y = 0;
        }

        // Takes the slice of the bitmap starting at the scroll offset with the visible height, so
        // the scaled copy into mToolbarRect stays one to one.
        mSourceRect.left = 0;
        mSourceRect.top = (int)toolbar_scroll_y;
        mSourceRect.right = mToolbarWidth;
        mSourceRect.bottom = mSourceRect.top + (int)mToolbarRect.height();

        canvas.drawBitmap(mBitmapBuffer, mSourceRect, mToolbarRect, paint);
    }

    private Rect mSourceRect = new Rect();

    /**
     * Paints each listed icon into the shared bitmap at column i % 2 and row i / 2, spaced by the
     * icon size plus 3, starting 3 px from the left and 10 px from the top. The touch math in
     * onToolbarTouched inverts this layout.
     */
    private void updateCanvas()
    {
        for (int i=0; i<mToolbarIconList.length; i++) {
            TOOLBARBUTTON buttonID = mToolbarIconList[i];
            float x = 3 + ((i % 2) * (TOOLBAR_ICON_WIDTH + 3));
            float y = 10 + ((i / 2) * (TOOLBAR_ICON_HEIGHT + 3));

            // A disabled slot, looked up by list position, takes priority over the down state, so
            // a disabled icon is drawn greyed even when its button is down.
            if (true == mToolbarIconDisabled[i])
            {
                mToolbarCanvas.drawBitmap(buttonID.mScaledBitmapDisable, x, y, null);
            }
            else if (mToolbarIconStateDown[buttonID.ordinal()])
            {
                mToolbarCanvas.drawBitmap(buttonID.mScaledBitmapDown, x, y, null);
            }
            else
            {
                mToolbarCanvas.drawBitmap(buttonID.mScaledBitmapUp, x, y, null);
            }
        }
    }

    /**
     * True while move, selection or delete is down, that is, in the modes where chart touches are
     * meant for the toolbar's tool rather than the default handling.
     */
    public boolean isTouchEventByToolbars()
    {
        for (int i=0; i<mToolbarIconList.length; i++)
        {
            TOOLBARBUTTON buttonID = mToolbarIconList[i];

            if (mToolbarIconStateDown[buttonID.ordinal()])
            {
                if ((TOOLBARBUTTON.TBB_MOVE == buttonID) || (TOOLBARBUTTON.TBB_SELECTION == buttonID) || (TOOLBARBUTTON.TBB_DELETE == buttonID))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isSelectionEnable()
    {
        return ((mToolbarIconStateDown[TOOLBARBUTTON.TBB_SELECTION.ordinal()]) || (mToolbarIconStateDown[TOOLBARBUTTON.TBB_DELETE.ordinal()]));
    }

    /**
     * Returns 0 when selection is down and 1 otherwise, which covers delete mode, the other case
     * in which isSelectionEnable is true.
     */
    public int getSelectionType()
    {
        return (mToolbarIconStateDown[TOOLBARBUTTON.TBB_SELECTION.ordinal()] ? 0 : 1);
    }

    /**
     * Leaves exactly one listed button down: the one with this ordinal. If the ordinal is not in
     * the list, all buttons go up. The view is invalidated only when a state actually changes.
     * The move, selection and delete toggles of the other buttons are switched off with them.
     */
    public void clearState(int buttonID)
    {
        if (buttonID != TOOLBARBUTTON.TBB_SELECTION.ordinal()) mSelectionButtonState = ButtonState.DESELECTED;
        if (buttonID != TOOLBARBUTTON.TBB_MOVE.ordinal()) mMoveButtonState = ButtonState.DESELECTED;
        if (buttonID != TOOLBARBUTTON.TBB_DELETE.ordinal()) mEraseChartButtonState = ButtonState.DESELECTED;

        for (int i=0; i < mToolbarIconList.length; i++)
        {
            int currentButtonID = mToolbarIconList[i].ordinal();
            boolean isDown = (currentButtonID == buttonID);

            // Only invalidate if we have to...(state was changed)
            if (isDown != mToolbarIconStateDown[currentButtonID])
            {
                mToolbarIconStateDown[currentButtonID] = isDown;
                mToolbarIconInvalidate = true;
            }
        }

        // Restore table button down
        if (mTableButtonState == ButtonState.SELECTED)
        {
            for (int i=0; i < mToolbarIconList.length; i++)
            {
                if (TOOLBARBUTTON.TBB_TABLE.ordinal() == mToolbarIconList[i].ordinal())
                {
                    int currentButtonID = mToolbarIconList[i].ordinal();
                    mToolbarIconStateDown[currentButtonID] = true;
                    mToolbarIconInvalidate = true;
                }
            }
        }
    }

    /**
     * Resets the selection, erase and move toggles, but not the table toggle, and returns to point
     * mode.
     */
    public void clearState()
    {
        mSelectionButtonState = ButtonState.DESELECTED;
        mEraseChartButtonState = ButtonState.DESELECTED;
        mMoveButtonState = ButtonState.DESELECTED;
        clearState(TOOLBARBUTTON.TBB_POINT.ordinal());
    }

    /**
     * Returns true when the event was used by the toolbar, so the caller can skip chart handling.
     */
    public boolean onToolbarTouched(MotionEvent event)
    {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:

            // Set a touch down event point.
            toolbar_oldX = event.getX(0);
            toolbar_oldY = event.getY(0);
            // Presses only start inside the toolbar; mToolbarPressed then lets later move events
            // scroll it even once the finger leaves the rectangle.
            if(mToolbarRect.contains(toolbar_oldX, toolbar_oldY) == true) {
                // Maps the touch to a list position with two icons per row. The column is the x
                // offset divided by (icon width + 3). The row is the y offset below the 10 px the
                // icons are drawn down from, plus the scroll, divided by (icon height + 3). For
                // example, column 1 in row 2 gives position 5.
                int iconPosition = (int)(toolbar_oldX - mToolbarRect.left) / (TOOLBAR_ICON_WIDTH + 3);
                iconPosition = iconPosition + (((int)(toolbar_oldY-mToolbarRect.top - 10 + toolbar_scroll_y) / (TOOLBAR_ICON_HEIGHT + 3))*2);
                if (iconPosition < mToolbarIconList.length) onToolbarButtonPressed(mToolbarIconList[iconPosition]);
                mToolbarPressed = true;
                // The pressed position is replaced by the raw screen Y, because move events
                // measure scroll distance in raw coordinates.
                toolbar_oldY = event.getRawY();
                return true;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (mToolbarRect.height() < (mToolbarHeight) && mToolbarPressed) {
                // Dragging the finger up gives a positive distance and scrolls further down into
                // the bitmap.
                float distanceY = toolbar_oldY - event.getRawY();
                toolbar_oldY = event.getRawY();
                toolbar_scroll_y = toolbar_scroll_y + distanceY;
                if (toolbar_scroll_y < 0) toolbar_scroll_y = 0;
                if (toolbar_scroll_y > (mToolbarHeight - mToolbarRect.height())) toolbar_scroll_y = mToolbarHeight - mToolbarRect.height();
                // Marks the gesture as a scroll, so the matching up event does not click an icon.
                toolbar_move_flg = true;
                grpView.invalidate();
                return true;
            }

            break;

        case MotionEvent.ACTION_UP:

            // Set a touch up event point.
            toolbar_oldX = event.getX(0);
            toolbar_oldY = event.getY(0);

            // A click needs the press and release both inside the toolbar with no scroll between
            // them. The position is recomputed from the release point, so the released icon can
            // differ from the pressed one.
            if (mToolbarPressed && mToolbarRect.contains(toolbar_oldX, toolbar_oldY) && !toolbar_move_flg) {
                int iconPosition = (int)(toolbar_oldX - mToolbarRect.left) / (TOOLBAR_ICON_WIDTH + 3);
                iconPosition = iconPosition + (((int)(toolbar_oldY-mToolbarRect.top - 10 + toolbar_scroll_y) / (TOOLBAR_ICON_HEIGHT + 3))*2);
                mToolbarPressed = false;
                toolbar_move_flg = false;

                // Checked against mIconCount, which equals the list length; a tap on a disabled
                // slot returns the toolbar to point mode instead of clicking.
                if (iconPosition < mToolbarType.mIconCount) {
                    if(mToolbarIconDisabled[iconPosition] == false) { onToolbarButtonClicked(mToolbarIconList[iconPosition]); }
                    else clearState();
                }
                return true;
            } else {
                toolbar_move_flg = false;
                mToolbarPressed = false;
            }
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Gives press feedback on touch down: the pressed icon alone is shown down, except that
     * pressing table resets to point mode. The real toggle logic waits for onToolbarButtonClicked
     * on release.
     */
    private void onToolbarButtonPressed(TOOLBARBUTTON buttonID)
    {
        switch (buttonID)
        {
        case TBB_TABLE:
            clearState();
            break;

        default:
            clearState(buttonID.ordinal());
            break;
        }
        grpView.invalidate();
    }

    public boolean GetToolbarButtonState(TOOLBARBUTTON buttonID)
    {
        return mToolbarIconStateDown[buttonID.ordinal()];
    }

    /**
     * Applies one click and notifies the listener. Table, selection, move and delete toggle: the
     * first click turns the mode on and reports true, and a second click turns it off, returns to
     * point mode and reports false. Other listed buttons report false; most stay drawn down, while
     * point, zoom in and zoom out return to point mode.
     */
    public void onToolbarButtonClicked(TOOLBARBUTTON buttonID)
    {
        boolean handled = true;

        switch (buttonID)
        {
        case TBB_POINT:
            clearState();
            mSelectionButtonState = ButtonState.DESELECTED;
            handled = false;
            break;

        case TBB_TABLE:
            switch (mTableButtonState)
            {
            case SELECTED:
                mTableButtonState = ButtonState.DESELECTED;
                handled = false;
                break;

            case DESELECTED:
                mTableButtonState = ButtonState.SELECTED;
                break;
            }
            // clearState() lowers every icon and then raises table again only if the toggle is now
            // selected, so this one call shows both outcomes.
            clearState();
            break;

        case TBB_SELECTION:
            switch (mSelectionButtonState)
            {
            case SELECTED:
                mSelectionButtonState = ButtonState.DESELECTED;
                handled = false;
                clearState();
                break;

            case DESELECTED:
                mSelectionButtonState = ButtonState.SELECTED;
                clearState(buttonID.ordinal());
                break;
            }
            break;

        case TBB_MOVE:
            switch (mMoveButtonState)
            {
            case SELECTED:
                mMoveButtonState = ButtonState.DESELECTED;
                handled = false;
                clearState();
                break;

            case DESELECTED:
                mMoveButtonState = ButtonState.SELECTED;
                clearState(buttonID.ordinal());
                break;
            }
            break;

        case TBB_DELETE:
            switch (mEraseChartButtonState)
            {
            case SELECTED:
                mEraseChartButtonState = ButtonState.DESELECTED;
                handled = false;
                clearState();
                break;

            case DESELECTED:
                mEraseChartButtonState = ButtonState.SELECTED;
                clearState(buttonID.ordinal());
                break;
            }
            break;

        case TBB_ZOOM_IN:
            clearState();
            handled = false;
            break;

        case TBB_ZOOM_OUT:
            clearState();
            handled = false;
            break;

        case TBB_SCON_LEFT:
            // Scroll, analyze, garbage, fit, capture and setting buttons are drawn down as the
            // only active button but report false, leaving the action to the listener.
            clearState(buttonID.ordinal());
            handled = false;
            break;

        case TBB_SCON_RIGHT:
            clearState(buttonID.ordinal());
            handled = false;
            break;

        case TBB_ANALYZE:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_GARBAGE:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_ZOOM_FIT:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_CAPTURE:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_SETTING:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_10:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        case TBB_PEN:
            handled = false;
            clearState(buttonID.ordinal());
            break;

        // Buttons without a case keep the current state and are still passed to the listener with
        // false.
        default:
            handled = false;
        }

        grpView.invalidate();
        if (mOnDataListener != null)
            mOnDataListener.onClickHandler(buttonID, handled);
    }

    /**
     * Tests against the rectangle from the last draw, so it is empty before the first draw and
     * after that follows the clipped, visible height.
     */
    public boolean isContains(int currentX, int currentY)
    {
        return mToolbarRect.contains(currentX, currentY);
    }
}
