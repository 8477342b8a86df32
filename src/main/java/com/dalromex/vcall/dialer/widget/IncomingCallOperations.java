/*
 * Builds the incoming-call answering control: it inflates its layout, collects every descendant
 * whose tag is the call-operation string, and lets the user drag a central lock view over those
 * operations. Drag objects wrap the lock and each operation, move them from touch events routed
 * through onTouch, and call back onLayoutParamsChange, which keeps the dragged view inside a
 * circle around the layout centre. When the lock's middle third lies fully inside an operation,
 * that operation is highlighted and reported to the listener at most once per press. Measuring at
 * a new size, and each touch release, put the lock back in the centre and the operations on the
 * left, top and right edges.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalromex.vcall.R;
import com.dalromex.vcall.widget.AnsweringArrow;
import com.dalromex.vcall.widget.Drag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomingCallOperations extends RelativeLayout implements View.OnTouchListener,
		Drag.ILayoutParamsChangeListener {
	/**
	 * Receives the operation view the lock was dragged onto.
	 */
	public static interface ICallOperationSelectListener {
		void onCallOperationSelectListener(View callOperation);
	}

	/**
	 * Matched with equals, so a tag must be exactly this string, not just begin with it.
	 */
	private static final String CALL_OPERATION_TAG_PREFIX = "call_operation";

	/**
	 * mCallOperationsDrag[i] wraps mCallOperations[i]; both arrays have the same length and index
	 * order.
	 */
	protected View[] mCallOperations;
	protected Drag[] mCallOperationsDrag;

	protected ImageView mLock;
	protected Drag mLockDrag;
	/**
	 * Set on ACTION_DOWN and cleared once a selection is reported or a listener is registered, so
	 * the listener hears at most one selection per press.
	 */
	private boolean mCallOperationEnabled;

	private ICallOperationSelectListener mCallOperationSelectListener;
	/**
	 * Remembered so the highlight can be cleared once the lock leaves every operation.
	 */
	private View lastSelectedCallOperation;
	/**
	 * Starts at 0, so the first non-zero measurement always places the draggable views.
	 */
	private int mLastMeasuredWidth;
	private int mLastMeasuredHeight;

	protected View mCircleBackground;

	protected AnsweringArrow mLeftArrow;
	protected AnsweringArrow mRightArrow;
	protected AnsweringArrow mTopArrow;

	/**
	 * Keyed by view id; an id with no entry falls back to the caller's default in
	 * isOperationVisible.
	 */
	private final Map<Integer, Boolean> mVisibleOperatations = new HashMap<Integer, Boolean>();

	public IncomingCallOperations(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IncomingCallOperations(Context context) {
		super(context);
		init();
	}

	public IncomingCallOperations(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Order matters: the search needs the inflated children, and the Drag array is sized from the
	 * operations found. Operations start hidden until the first touch.
	 */
	private void init() {
		inflateLayout();
		findCallOperations();
		findAnsweringArrows();
		setupCallOperationsDrags();
		setCallOperationsVisible(false);
	}

	private void initAnimatedArrows(boolean isVideoCall) {
		// Rotation is set before starting, so every arrow animates in its final direction.
		initArrowsOrientation();

		// the top arrow is only shown for video calls
		if (isVideoCall) {
			mTopArrow.setVisibility(View.VISIBLE);
		}

		if (mLeftArrow != null) {
			mLeftArrow.start();
		}
		if (mRightArrow != null) {
			mRightArrow.start();
		}
		// On an audio call the top arrow keeps whatever visibility the layout gave it, and is
		// started only if that is VISIBLE.
		if (mTopArrow != null && mTopArrow.getVisibility() == View.VISIBLE) {
			mTopArrow.start();
		}
	}

	private void initArrowsOrientation() {
		if (mRightArrow != null) {
			mRightArrow.setRotation(180);
		}

		if (mTopArrow != null) {
			mTopArrow.setRotation(90);
		}
	}

	private void deinitAnimatedArrows() {
		if (mLeftArrow != null) {
			mLeftArrow.stop();
		}
		if (mRightArrow != null) {
			mRightArrow.stop();
		}
		if (mTopArrow != null) {
			mTopArrow.stop();
		}
	}

	private void findAnsweringArrows() {
		mLeftArrow = (AnsweringArrow) findViewById(R.id.answer_left_arrow);
		mRightArrow = (AnsweringArrow) findViewById(R.id.answer_right_arrow);
		mTopArrow = (AnsweringArrow) findViewById(R.id.answer_top_arrow);
	}

	/**
	 * Each operation gets a Drag reporting to this view and sends its touches to onTouch, so the
	 * lock and all operations share one touch handler.
	 */
	private void setupCallOperationsDrags() {
		mCallOperationsDrag = new Drag[mCallOperations.length];

		for (int i = 0; i < mCallOperations.length; i++) {
			if (mCallOperations[i] != null) {
				mCallOperationsDrag[i] = new Drag(mCallOperations[i]);
				mCallOperationsDrag[i].setLayoutParamsChangeListener(this);
				mCallOperations[i].setOnTouchListener(this);
			}
		}
	}

	/**
	 * Matches by view id, so the event goes to the lock's Drag or to every operation Drag whose
	 * view has the same id as v.
	 */
	private void updateCallOperationsDrags(View v, MotionEvent event) {
		int id = v.getId();

		if (id == mLock.getId()) {
			mLockDrag.update(event);
		} else {
			for (int i = 0; i < mCallOperationsDrag.length; i++) {
				if (mCallOperationsDrag[i] != null) {
					if (mCallOperations[i].getId() == id) {
						mCallOperationsDrag[i].update(event);
					}
				}
			}
		}
	}

	private void findCallOperations() {
		List<View> list = new ArrayList<View>();

		// Depth-first search in child order; that order later decides which operation wins when
		// the lock lies over several.
		findCallOperationsRecusively(this, list);

		mCallOperations = new View[list.size()];
		list.toArray(mCallOperations);
	}

	private void findCallOperationsRecusively(ViewGroup root, List<View> list) {
		int childCount = root.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View view = root.getChildAt(i);
			Object tag = view.getTag();

			if (tag instanceof String) {
				String s = (String) tag;
				if (CALL_OPERATION_TAG_PREFIX.equals(s)) {
					list.add(view);
				}
			}
			// Tagged views are searched too, so nested operations are found.
			if (view instanceof ViewGroup) {
				findCallOperationsRecusively((ViewGroup) view, list);
			}
		}
	}

	/**
	 * sets if the operation should be visible in context of activity it builds
	 * up
	 * 
	 * @param resId
	 *            identifier of the operation view
	 * @param visible
	 *            flag of visibility
	 */
	public void setOperationVisible(int resId, boolean visible) {
		// Only takes effect at the next setCallOperationsVisible(true); hiding ignores this map.
		mVisibleOperatations.put(resId, visible);
	}

	/**
	 * gets if to show the view normally invisible
	 * 
	 * @param resId
	 *            identifier of view
	 * @param defaultVisible
	 *            flag for visibility, if view specified didn't participate in
	 *            {@link #setOperationVisible(int, boolean)} method
	 * @return flag of visibility
	 */
	public boolean isOperationVisible(int resId, boolean defaultVisible) {
		Boolean visible = mVisibleOperatations.get(resId);
		return visible != null ? visible.booleanValue() : defaultVisible;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Placement runs after super so the children's measured sizes are available.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		centerLockIfMeasuredSizeChanged();
	}

	private void centerLockIfMeasuredSizeChanged() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Identical repeated measurements skip placement, so a view being dragged is not reset by
		// an unrelated re-measure.
		if (width != mLastMeasuredWidth || height != mLastMeasuredHeight) {
			mLastMeasuredWidth = width;
			mLastMeasuredHeight = height;

			deployDragableViews();
		}
	}

	/**
	 * Positions are set through margins. The video operation is optional; the reject and
	 * answer-audio views are read without a null check.
	 */
	private void deployDragableViews() {
		centerLock();
		alignAudioLeft();
		alignVideoTop();
		alignRejectRight();
	}

	private void centerLock() {
		ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) (mLock).getLayoutParams();
		// Example: parent 480 px high, lock 120 px high gives topMargin (480 - 120) / 2 = 180.
		lp.topMargin = (getMeasuredHeight() - mLock.getMeasuredHeight()) / 2;
		lp.leftMargin = (getMeasuredWidth() - mLock.getMeasuredWidth()) / 2;
		mLock.setLayoutParams(lp);
	}

	private void alignRejectRight() {
		View reject = findViewById(R.id.call_operation_reject);
		ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) reject.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - reject.getMeasuredHeight()) / 2;
		// Puts the reject view's right edge on the parent's right edge, e.g. 480 - 120 = 360.
		lp.leftMargin = getMeasuredWidth() - reject.getMeasuredWidth();
		reject.setLayoutParams(lp);
	}

	private void alignAudioLeft() {
		View audio = findViewById(R.id.call_operation_answer_audio);
		ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) audio.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - audio.getMeasuredHeight()) / 2;
		lp.leftMargin = 0;
		audio.setLayoutParams(lp);
	}

	private void alignVideoTop() {
		View video = findViewById(R.id.call_operation_answer_video);
		if (video != null) {
			ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) video.getLayoutParams();
			lp.topMargin = 0;
			lp.leftMargin = (getMeasuredWidth() - video.getMeasuredWidth()) / 2;
			video.setLayoutParams(lp);
		}
	}

	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.incoming_call_operations, this);

		mCircleBackground = findViewById(R.id.circle_background);
		mLock = (ImageView) findViewById(R.id.lock);
		mLock.setOnTouchListener(this);
		mLockDrag = new Drag(mLock);
		mLockDrag.setLayoutParamsChangeListener(this);
	}

	public void setCallOperationsVisible() {
		setCallOperationsVisible(true);
	}

	/**
	 * Hiding hides every operation; showing skips ids marked invisible in mVisibleOperatations,
	 * and an id with no entry counts as visible.
	 */
	private void setCallOperationsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;

		mCircleBackground.setVisibility(visibility);

		for (View callOperation : mCallOperations) {
			if (visible && !isOperationVisible(callOperation.getId(), true)) {
				continue;
			}
			callOperation.setVisibility(visibility);
		}
	}

	@SuppressWarnings("unused")
	private void initAnimatedRings() {
		final ViewGroup ringsContainer = (ViewGroup) findViewById(R.id.rings);
		if (ringsContainer != null) {
			final int ringsCount = ringsContainer.getChildCount();
			if (ringsCount > 0) {
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.incoming_call_operations_ring_anim);
				float delay = 0.5f / ringsCount;
				final LayoutAnimationController controller = new LayoutAnimationController(anim, delay);
				controller.setOrder(LayoutAnimationController.ORDER_NORMAL);

				ringsContainer.setLayoutAnimation(controller);
				ringsContainer.setLayoutAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (controller.isDone()) {
							ringsContainer.setLayoutAnimation(controller);
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Drags move first, so the selection checks below see the lock at its new position.
		updateCallOperationsDrags(v, event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setCallOperationsVisible(true);
			mCallOperationEnabled = true;
			break;

		case MotionEvent.ACTION_UP:
			// On release the operations are shown and every draggable view is placed back at rest.
			setCallOperationsVisible(true);
			deployDragableViews();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mCallOperationEnabled) {
				View selectedOperation = getSelectedCallOperation();
				notifyCallOperationSelected(selectedOperation);
				if (selectedOperation != null) {
					mCallOperationEnabled = false;
				}
			}
			break;
		}

		handleHighlight();

		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	/**
	 * Marks the operation under the lock as selected; when the lock is over none, the last one
	 * marked is cleared.
	 */
	private void handleHighlight() {
		View callOperationView = getSelectedCallOperation();

		if (callOperationView != null) {
			if (!callOperationView.isSelected()) {
				callOperationView.setSelected(true);
			}
			lastSelectedCallOperation = callOperationView;

		} else if (lastSelectedCallOperation != null) {
			lastSelectedCallOperation.setSelected(false);
			lastSelectedCallOperation = null;
		}
	}

	private void notifyCallOperationSelected(View selectedOperation) {
		if (selectedOperation != null) {
			ICallOperationSelectListener l = mCallOperationSelectListener;

			if (l != null) {
				l.onCallOperationSelectListener(selectedOperation);
			}
		}
	}

	/** sent from Drag view. when layout params are to be changed. */
	@Override
	public void onLayoutParamsChange(Drag drag, MarginLayoutParams lp, int relativeX, int relativeY) {

	    /**
		 * calculate the middle of parent view. substracting initial (center)
		 * position, so left and top margin can be simply set notice this can't
		 * be added to later equations
		 */
		Rect rect = new Rect();
		// Centre of this layout in screen coordinates; dx and dy give the drag start's offset from
		// it, so relativeX + dx is the dragged view's distance from the centre.
		getGlobalVisibleRect(rect);

		int mStartX = rect.centerX();
		int mStartY = rect.centerY();

		int dx = drag.getStartX() - mStartX;
		int dy = drag.getStartY() - mStartY;

		/** calculate maximum radius allow dragging */
		double maxRadius = (getMeasuredWidth() - drag.getView().getMeasuredWidth()) / 2;

		/**
		 * maximum radius and current radius are used to calculate relative
		 * distance change
		 */
		double currentRadius = Math.sqrt(Math.pow(relativeX + dx, 2) + Math.pow(relativeY + dy, 2));

		// Inside the circle the margins the Drag computed stay as they are. Outside, the offset
		// vector is scaled onto the circle: with maxRadius 180 and offset (300, 400), radius 500
		// gives mult 0.36 and (108, 144).
		if (currentRadius > maxRadius) {
			double mult = maxRadius / currentRadius;
			int newRelativeX = (int) ((relativeX + dx) * mult);
			int newRelativeY = (int) ((relativeY + dy) * mult);

			// Converts the clamped centre offset back into margins relative to where the drag
			// started.
			lp.leftMargin = drag.getInitialLeftMargin() + newRelativeX - dx;
			lp.topMargin = drag.getInitialTopMargin() + newRelativeY - dy;
		}
	}

	/**
	 * Despite the name, this needs containment: view1's rect loses a third of its shorter side
	 * from each edge, e.g. 120x120 at (100,100) becomes (140,140)-(180,180), and that core must
	 * lie wholly inside view2's rect.
	 */
	private boolean areViewsIntersect(View view1, View view2) {
		Rect rect1 = new Rect();
		view1.getGlobalVisibleRect(rect1);
		int size = Math.min(rect1.width(), rect1.height());

		/**
		 * divide by magical number so it doesn't fill whole space, but only
		 * central chunk
		 */
		int shrinkSize = size / 3;
		rect1.left += shrinkSize;
		rect1.top += shrinkSize;
		rect1.right -= shrinkSize;
		rect1.bottom -= shrinkSize;

		Rect rect2 = new Rect();
		view2.getGlobalVisibleRect(rect2);

		// if the rect1 is wholly contained by rect2, return true
		if (rect2.contains(rect1)) {
			return true;
		}
		return false;
	}

	private boolean isLockAboveView(View view) {
		return areViewsIntersect(mLock, view);
	}

	/**
	 * Returns the first match in search order, or null when the lock covers no operation.
	 */
	private View getSelectedCallOperation() {
		for (View view : mCallOperations) {
			if (isLockAboveView(view)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Registers listener for call operation selection
	 * 
	 * @param listener
	 */
	public void setCallOperationSelectListener(ICallOperationSelectListener listener) {
		this.mCallOperationSelectListener = listener;
		// A new listener hears nothing until the next ACTION_DOWN re-enables selection.
		this.mCallOperationEnabled = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		deinitAnimatedArrows();
		super.onDetachedFromWindow();
	}

	public void setAnsweringArrowsVisible(boolean isVideoCall) {
		initAnimatedArrows(isVideoCall);
	}

	@Override
	public void setVisibility(int visibility) {
		// Hiding stops the arrows; making the view visible does not restart them, which needs
		// setAnsweringArrowsVisible again.
		if (visibility != View.VISIBLE) {
			deinitAnimatedArrows();
		}
		super.setVisibility(visibility);
	}

}
