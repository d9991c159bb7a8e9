/*
 * Shows a draggable floating button in its own window above the activity and polls a notification
 * endpoint to show an unread count on it. A press shorter than 110 ms is a tap that opens or
 * closes a DialogMySoha, and a longer press snaps the button to the nearer side edge. The window's
 * LayoutParams hold the position; the touch handler and every animation read them and apply
 * changes through WindowManager.updateViewLayout. The constructors call getStatusBarHeight,
 * initView and attachView in that order, because the touch math needs the offset and attaching
 * needs the inflated view. getNotify then re-arms itself until onDestroy.
 */
package vn.tormerex.game.sdk.mysoha;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import vn.tormerex.game.sdk.service.ServiceHelper;
import vn.tormerex.game.sdk.utils.Utils;

public class MysohaButton {
    /**
     * The inflated button; its WindowManager.LayoutParams x and y are the on-screen position that
     * drags, animations and showSummaryNotify all read.
     */
    View supportView;
    Activity mActivity;
    /**
     * Non-null only while a dialog is open; a tap toggles it and a drag closes it.
     */
    DialogMySoha currentDialogMySoha;
    /**
     * Finger offset inside the button, recorded on ACTION_DOWN so that dragging keeps the same
     * point of the button under the finger instead of jumping its corner there.
     */
    float deltaX, deltaY;
    /**
     * Press time in milliseconds, compared on ACTION_UP to tell a tap from a drag.
     */
    long timeTouchDown;

    /**
     * Sizes are in dp here and become pixels in the constructor; the compound assignment
     * truncates, so density 1.5 makes buttonSize 90 and textSummaryWidth 375.
     */
    // Kich thuoc button hoi
    int buttonSize = 60;
    int textSummaryHeight = 40;
    int textSummaryMargin = 3;
    int textSummaryWidth = 250;

    /**
     * Polling interval in milliseconds, so 60000 means one request per minute.
     */
    // Thoi gian giua 2 lan request notify
    int timeRequestNotify = 1 * 60000;
    /**
     * Display density, screen size in pixels and status bar height, used by the clamping in
     * onTouch and the edge checks in moveToEdge and showSummaryNotify.
     */
    float density;
    int screenWidth, screenHeight;
    int mStatusBarHeight;
    /**
     * Read by each scheduled polling tick; once true, no further request starts.
     */
    boolean isDestroyed = false;
    /**
     * Only stored and returned by setPendingShow and getPendingShow.
     */
    boolean isPendingShow = false;

    /**
     * Starting window offset in pixels from the top-left corner; this constructor leaves both at
     * 0.
     */
    int mPositionX = 0;
    int mPositionY = 0;

    public MysohaButton(Activity activity) {
        mActivity = activity;
        // Lay tin hieu kich thuoc man hinh
        density = mActivity.getResources().getDisplayMetrics().density;
        buttonSize *= density;
        textSummaryHeight *= density;
        textSummaryMargin *= density;
        textSummaryWidth *= density;
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;

        // Lay chieu cao chua thoi gian, wifi...
        getStatusBarHeight();
        initView();
        attachView();
        getNotify();
    }

    /**
     * positionX and positionY are in dp and become pixels through a truncating cast: 25 dp at
     * density 1.5 is 37.5 and becomes 37.
     */
    public MysohaButton(Activity activity, int positionX, int positionY) {
        mPositionX = (int) (positionX * activity.getResources().getDisplayMetrics().density);
        mPositionY = (int) (positionY * activity.getResources().getDisplayMetrics().density);
        mActivity = activity;

        // Lay tin hieu kich thuoc man hinh
        density = mActivity.getResources().getDisplayMetrics().density;
        buttonSize *= density;
        textSummaryHeight *= density;
        textSummaryMargin *= density;
        textSummaryWidth *= density;
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;

        // Lay chieu cao chua thoi gian, wifi...
        getStatusBarHeight();
        initView();
        attachView();
        getNotify();
    }

    /**
     * Uses the top of the decor view's visible frame as the status bar height; onTouch subtracts
     * it from the raw Y coordinate when dragging.
     */
    public void getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        mStatusBarHeight = rectangle.top;
    }

    public void initView() {
        supportView = LayoutInflater.from(mActivity).inflate(Utils.getLayoutByName("support_button", mActivity), null);
        supportView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A single gesture arrives as DOWN, then any number of MOVE events, then UP; only
                // DOWN records the reference time and offset.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    timeTouchDown = System.currentTimeMillis();
                    deltaX = event.getX();
                    deltaY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // For example, a raw x of 500 with a press 30 px into the button gives a
                    // window x of 470.
                    float x = event.getRawX() - deltaX;
                    float y = event.getRawY() - deltaY - mStatusBarHeight;
                    // Clamps keep the whole button on screen: with a width of 1080 and a button of
                    // 120 px, x stays within 0..960.
                    if (x < 0)
                        x = 0;
                    if (x > screenWidth - buttonSize)
                        x = screenWidth - buttonSize;

                    if (y < 0)
                        y = 0;

                    if (y > screenHeight - buttonSize)
                        y = screenHeight - buttonSize;
                    // The LayoutParams object is changed in place, but only updateViewLayout
                    // actually moves the floating window.
                    LayoutParams layoutParams = (LayoutParams) supportView.getLayoutParams();
                    layoutParams.x = (int) x;
                    layoutParams.y = (int) y;
                    supportView.setLayoutParams(layoutParams);
                    WindowManager windowManager = mActivity.getWindowManager();
                    windowManager.updateViewLayout(supportView, layoutParams);

                    // Moving the button closes any open dialog, so the dialog never stays behind
                    // while the button is elsewhere.
                    if (currentDialogMySoha != null) {
                        currentDialogMySoha.hide();
                        currentDialogMySoha = null;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Only the time is checked, so a release within 110 ms counts as a tap even if
                    // the finger moved.
                    if (System.currentTimeMillis() - timeTouchDown < 110) {
                        // Opening hides the badge and slides the button to the top centre; closing
                        // slides it back to the spot that moveToTop saved.
                        if (currentDialogMySoha == null) {
                            supportView.findViewById(Utils.getIdByName("tv_notify", mActivity))
                                    .setVisibility(View.GONE);
                            moveToTop();

                            currentDialogMySoha = new DialogMySoha(mActivity, MysohaButton.this);
                            currentDialogMySoha.show();
                        } else {
                            currentDialogMySoha.hide();
                            currentDialogMySoha = null;
                            moveToCurrent();
                        }
                    } else {
                        // A longer press counts as the end of a drag and snaps the button to the
                        // nearer edge.
                        moveToEdge();
                    }
                }
                // Consuming every event keeps the MOVE and UP events of the gesture coming to this
                // view.
                return true;
            }
        });
    }

    /**
     * The window is added through the application context's WindowManager with TOP|LEFT gravity,
     * so params.x and params.y are pixel offsets from the top-left corner. FLAG_NOT_FOCUSABLE
     * leaves key input with the activity.
     */
    public void attachView() {
        WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = mPositionX;
        params.y = mPositionY;
        windowManager.addView(supportView, params);
    }

    /**
     * The request runs off the UI thread and view updates go back through runOnUiThread. The next
     * poll is scheduled after every request, failed or not, because the delay is posted outside the
     * null check and the try.
     */
    public void getNotify() {
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // ServiceHelper.get returns the response body directly, so it runs on this new
                // thread rather than the UI thread; a null result skips parsing below.
                final String response = ServiceHelper
                        .get("https://sdk.vendor.example/public/getNotifications?user_id="
                                + Utils.getUserId(mActivity) + "&app_key=" + Utils.getAppId(mActivity)
                                + "&counter=1&token=" + Utils.getSoapAccessToken(mActivity) + "&device_type=android"
                                + "&sdk_version=" + Utils.getSdkVersion(mActivity) + "&game_version="
                                + Utils.getGameVersion(mActivity));

                // All view changes happen here on the UI thread, including creating the Handler,
                // which therefore posts to the main looper.
                mActivity.runOnUiThread(new Runnable() {

                    public void run() {
                        if (response != null) {
                            try {
                                JSONObject notify = new JSONObject(response);
                                // A missing result, total or summary_text throws, and the catch
                                // skips the rest. For example, without summary_text the badge is
                                // still updated but no summary appears.
                                int total = notify.getJSONObject("result").getInt("total");
                                if (total > 0) {
                                    supportView.findViewById(Utils.getIdByName("tv_notify", mActivity)).setVisibility(
                                            View.VISIBLE);
                                    ((TextView) supportView.findViewById(Utils.getIdByName("tv_notify", mActivity)))
                                            .setText(total + "");
                                } else {
                                    supportView.findViewById(Utils.getIdByName("tv_notify", mActivity)).setVisibility(
                                            View.GONE);
                                }

                                // Truong hop upadte thi hien thi thong bao
                                String summaryTitle = notify.getJSONObject("result").getString("summary_text");
                                // The summary only appears while the button sits exactly at an
                                // edge; otherwise showSummaryNotify returns without adding
                                // anything.
                                showSummaryNotify(summaryTitle);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Thời gian lập đi lập lại
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                // Checked when the delay ends, so after onDestroy the tick that is
                                // already queued does nothing and the chain stops.
                                if (!isDestroyed) {
                                    getNotify();
                                }
                            }
                        }, timeRequestNotify);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Slides the button to whichever side edge is closer, and a tie goes right. With a width of
     * 1080, a button of 120 and x of 400, the left gap is 400 and the right gap is 560, so it
     * slides to x 0.
     */
    public void moveToEdge() {
        final WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        Animation animation = null;
        Log.e("stk", "movetoEdgeeeeeeeeeeeeeeeeeee");
        LayoutParams lp = (LayoutParams) supportView.getLayoutParams();

        /*
         * So sanh xem khoang cach tu vi tri hien tai den hai canh la bao nhieu
         * Dichuyen den vi tri gap can hon.
         */
        final int marginLeft = lp.x;
        int marginRight = screenWidth - buttonSize - lp.x;

        if (marginLeft >= marginRight) {
            animation = new Animation() {

                // The start and target are fixed when the animation is built, so later changes to
                // lp.x do not alter the path.
                final int layoutX = marginLeft;
                final int right = screenWidth - buttonSize;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);

                    LayoutParams lp = (LayoutParams) supportView.getLayoutParams();
                    // OvershootInterpolator briefly returns values above 1, so x passes the right
                    // edge and settles back at screenWidth - buttonSize.
                    lp.x = (int) (layoutX + (right - layoutX) * interpolatedTime);

                    windowManager.updateViewLayout(supportView, supportView.getLayoutParams());

                }
            };
        } else {
            animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);

                    LayoutParams lp = (LayoutParams) supportView.getLayoutParams();
                    // Goes from marginLeft to 0; the overshoot briefly makes x negative before it
                    // settles at 0.
                    lp.x = (int) (marginLeft - (marginLeft * interpolatedTime));

                    windowManager.updateViewLayout(supportView, supportView.getLayoutParams());

                }
            };
        }
        animation.setDuration(200);
        animation.setInterpolator(new OvershootInterpolator());
        // The animation runs on an inner view only to get a callback each frame; the button moves
        // because applyTransformation updates the window layout, not through the Transformation.
        supportView.findViewById(Utils.getIdByName("rl_support_button", mActivity)).startAnimation(animation);
    }

    /**
     * currentX and currentY keep the position from before moveToTop, and nextX and nextY keep its
     * target, so moveToCurrent can play the same path backwards.
     */
    int currentX = 0, currentY = 0, nextX = 0, nextY = 0;

    public void moveToTop() {
        currentX = ((LayoutParams) supportView.getLayoutParams()).x;
        currentY = ((LayoutParams) supportView.getLayoutParams()).y;
        // Centres the button horizontally: 1080 / 2 - 120 / 2 = 480, 10 px below the top.
        nextX = screenWidth / 2 - buttonSize / 2;
        nextY = 10;
        Animation top = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                LayoutParams lp = (LayoutParams) supportView.getLayoutParams();
                lp.x = (int) (currentX + (nextX - currentX) * interpolatedTime);
                lp.y = (int) (currentY + (nextY - currentY) * interpolatedTime);

                WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);
                windowManager.updateViewLayout(supportView, supportView.getLayoutParams());
            }
        };

        top.setDuration(200);
        top.setInterpolator(new OvershootInterpolator());
        supportView.findViewById(Utils.getIdByName("rl_support_button", mActivity)).startAnimation(top);
    }

    /**
     * Reverses moveToTop using the fields it saved, so it must follow a moveToTop call; it also
     * clears the dialog reference.
     */
    public void moveToCurrent() {
        currentDialogMySoha = null;
        Animation top = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                LayoutParams lp = (LayoutParams) supportView.getLayoutParams();
                lp.x = (int) (nextX + (currentX - nextX) * interpolatedTime);
                lp.y = (int) (nextY + (currentY - nextY) * interpolatedTime);

                WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(
                        Context.WINDOW_SERVICE);
                windowManager.updateViewLayout(supportView, supportView.getLayoutParams());
            }
        };

        top.setDuration(200);
        top.setInterpolator(new OvershootInterpolator());
        supportView.findViewById(Utils.getIdByName("rl_support_button", mActivity)).startAnimation(top);
    }

    /**
     * Adds a separate window with the summary text next to the button, then fades and removes it.
     * The window is placed only when x equals 0 or screenWidth - buttonSize exactly, which is
     * where moveToEdge leaves the button.
     */
    public void showSummaryNotify(String text) {
        FrameLayout summaryNotify = (FrameLayout) LayoutInflater.from(mActivity).inflate(
                Utils.getLayoutByName("row_summary_notify", mActivity), null);

        // Gan noi dung cho thong bao
        ((TextView) summaryNotify.findViewById(Utils.getIdByName("tv_summary", mActivity))).setText(text);

        // Tao thong so LayoutParam de view vao root, co the chinh
        // x, y bang tay trong layout
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // Lay vi tri cua button hoi
        int supportButtonX = ((WindowManager.LayoutParams) supportView.getLayoutParams()).x;
        int supportButtonY = ((WindowManager.LayoutParams) supportView.getLayoutParams()).y;
        if (supportButtonX == 0) {
            // At density 2 (button 120, margin 6, height 80), the text starts at x 126 and at y
            // buttonY + 60 - 40, centring it beside the button.
            params.x = buttonSize + textSummaryMargin;
            params.y = supportButtonY + buttonSize / 2 - textSummaryHeight / 2;
            summaryNotify.findViewById(Utils.getIdByName("tv_summary", mActivity)).setBackgroundResource(
                    Utils.getDrawableByName("bg_summary_left", mActivity));
        } else if (supportButtonX == screenWidth - buttonSize) {
            // Placed left of the button on the assumption that the text is textSummaryWidth wide:
            // 960 - 500 - 6 = 454 at density 2.
            params.x = supportButtonX - textSummaryWidth - textSummaryMargin;
            params.y = supportButtonY + buttonSize / 2 - textSummaryHeight / 2;
            summaryNotify.findViewById(Utils.getIdByName("tv_summary", mActivity)).setBackgroundResource(
                    Utils.getDrawableByName("bg_summary_right", mActivity));
        } else {
            return; // Button is not docked at an edge
        }

        final WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);

        // Add hien thong bao
        windowManager.addView(summaryNotify, params);

        // Animation an
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
        // Fades from full opacity to 30% over two seconds; the window stays added until
        // onAnimationEnd removes it.
        anim.setDuration(2000);
        anim.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                windowManager.removeView(summaryNotify);
            }
        });
        summaryNotify.findViewById(Utils.getIdByName("tv_summary", mActivity)).startAnimation(anim);
    }

    /**
     * Only changes visibility; the window stays attached and polling continues.
     */
    public void hide() {
        supportView.setVisibility(View.GONE);
    }

    public void show() {
        supportView.setVisibility(View.VISIBLE);
    }

    public void setPendingShow(boolean isPending) {
        this.isPendingShow = isPending;
    }

    public boolean getPendingShow() {
        return isPendingShow;
    }

    /**
     * Stops polling at the next scheduled tick, hides the button and removes its window.
     */
    public void onDestroy() {
        this.isDestroyed = true;
        supportView.setVisibility(View.GONE);
        ((WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(supportView);
    }
}
