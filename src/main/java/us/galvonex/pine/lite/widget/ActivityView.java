/*
 * Shows a frame animation that runs only while the view is visible and the screen is on. Window
 * visibility changes, setVisibility, detaching and the screen-off and user-present broadcasts each
 * recompute the visible flag and call update. update posts START or STOP to the handler, so the
 * drawable is started or stopped on the handler's thread. The receiver is registered on attach and
 * unregistered on detach.
 */
package us.galvonex.pine.lite.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import us.galvonex.pine.lite.R;

public class ActivityView extends FrameLayout {
	public static final int START = 0x01;
	public static final int STOP = 0x02;

	private ImageView activityImageView = null;
	private AnimationDrawable activityImageDrawable = null;
	private boolean visible = false;

	/**
	 * Created with no looper argument, so it runs messages on the thread that builds the view.
	 */
	private final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				ActivityView.this.startAnimating();
				break;
			case STOP:
				ActivityView.this.stopAnimating();
			}
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen off forces STOP whatever the view's visibility; unlocking restores the
				// flag from the view's own visibility.
				ActivityView.this.visible = false;
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				ActivityView.this.visible = (ActivityView.this.getVisibility() == View.VISIBLE);
			}
			ActivityView.this.update();
		}
	};

	public ActivityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.activity, this);

		// The empty listener makes the background clickable, so touches on it are consumed instead
		// of reaching views beneath.
		findViewById(R.id.activityBackgroundView).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
					}
				});
		this.activityImageView = ((ImageView) findViewById(R.id.activityImageView));
		// The layout's image must hold an AnimationDrawable, or this cast throws
		// ClassCastException.
		this.activityImageDrawable = ((AnimationDrawable) this.activityImageView
				.getDrawable());
	}

	public ActivityView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ActivityView(Context context) {
		this(context, null);
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Reads the view's own visibility, not the window value passed in.
		this.visible = (getVisibility() == View.VISIBLE);
		update();
	}

	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		this.visible = (visibility == View.VISIBLE);
		update();
	}

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		getContext().registerReceiver(this.receiver, filter);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.visible = false;
		update();
		// Errors from unregistering, such as a receiver that was never registered, are swallowed.
		try {
			getContext().unregisterReceiver(this.receiver);
		} catch (Exception e) {
		}
	}

	void update() {
		this.handler
				.sendMessage(this.handler.obtainMessage(this.visible ? START : STOP));
	}

	void startAnimating() {
		// Stopping first makes each START restart the animation, since start on a running
		// animation has no effect.
		this.activityImageDrawable.stop();
		this.activityImageDrawable.start();
	}

	void stopAnimating() {
		this.activityImageDrawable.stop();
	}
}
