/*
 * Lazily built singleton holding one transparent ImageView that can be attached to or detached
 * from the window manager as a system overlay. The constructor sizes it 10 dp square, chooses the
 * overlay window type for the running Android version, pins it bottom-left and makes it ignore
 * focus and touch. A visible flag keeps add and remove paired.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnenex.linedisplay.client.R;

public class OverlayManager {

	private Context context;
	private WindowManager windowManager;
	private ImageView imageView;
	private WindowManager.LayoutParams layoutParams;
	private static OverlayManager instance = null;
	private boolean visible;

	
	private OverlayManager(Context context) {
		this.context = context;
		this.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

		this.layoutParams = new WindowManager.LayoutParams();
		this.layoutParams.width = DisplayUtil.dpToPx(context, 10.0f);
		this.layoutParams.height = DisplayUtil.dpToPx(context, 10.0f);
		// TYPE_APPLICATION_OVERLAY is required from Android O onward; TYPE_PHONE covers older
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// Pins the view to the bottom left corner.
		this.layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		
		this.imageView = new ImageView(context);
		this.imageView.setBackgroundResource(R.color.trans);
		// The overlay takes no input.
		this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		this.layoutParams.format = PixelFormat.RGBA_8888;
	}

	/**
	 * Only the first call's context is used; later arguments are ignored.
	 */
	public static synchronized OverlayManager getInstance(Context context) {
		if (instance == null) {
			instance = new OverlayManager(context);
		}
		return instance;
	}

	private void hide() {
		// The flag keeps removeView from running on a view that is not attached.
		if (this.visible) {
			this.windowManager.removeView(this.imageView);
			this.visible = false;
		}
	}

	private void show() {
		// The flag keeps addView from attaching the same view twice.
		if (!this.visible) {
			this.windowManager.addView(this.imageView, this.layoutParams);
			this.visible = true;
		}
	}
}
