/*
 * Extends ListView with a pull-down header used to load older history. The header is measured once
 * and hidden by a negative top padding equal to its height; touch moves at the top of the list
 * drive a state machine of DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING, and
 * updateHeaderState redraws the arrow, progress bar and tip text for each state. Pulling works
 * only after setOnRefreshListener; releasing past the threshold calls onRefresh, and the owner
 * must call onRefreshComplete to hide the header again.
 */
package com.weldazo.cssdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldazo.image.util.Logger;
import com.weldazo.sdk.qplus.api.R;

public class PullToRefreshListView extends ListView implements
		AbsListView.OnScrollListener {

	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;

	private LayoutInflater inflater;

	private LinearLayout headerView;
	private TextView tipsText;
	private ImageView arrowImage;
	private ProgressBar progressBar;

	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;

	private int headerWidth;
	private int headerHeight;

	/**
	 * Updated by onScroll; a pull can begin only while the first visible row is index 0.
	 */
	private int firstVisibleItem;
	private int state;
	private boolean pulling;
	private boolean refreshEnabled;
	/**
	 * Set on entering RELEASE_To_REFRESH so that falling back to PULL_To_REFRESH turns the arrow
	 * back down; cleared on release.
	 */
	private boolean flipped;

	private OnRefreshListener refreshListener;

	/**
	 * Y where the pull began; every threshold uses the distance from here.
	 */
	private int startY;

	public PullToRefreshListView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setCacheColorHint(context.getResources().getColor(R.color.transparent2));
		inflater = LayoutInflater.from(context);
		headerView = (LinearLayout) inflater.inflate(R.layout.head, null);

		arrowImage = (ImageView) headerView
				.findViewById(R.id.head_arrowImageView);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		progressBar = (ProgressBar) headerView
				.findViewById(R.id.head_progressBar);
		tipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);

		// The header has not been laid out yet, so it is measured by hand to learn its height
		// before hiding it.
		measureHeader(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();

		// A negative top padding equal to the height pushes the header fully above the list.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();

		Logger.debug("size", "width:" + headerWidth + " height:" + headerHeight);

		addHeaderView(headerView, null, false);
		setOnScrollListener(this);

		flipUpAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		// Fill-after keeps the arrow at its end angle once the animation stops.
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(300);
		flipDownAnimation.setFillAfter(true);

		state = DONE;
		refreshEnabled = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// If the list is not at the top on down, the start point is taken later in
				// ACTION_MOVE once it reaches the top.
				if (firstVisibleItem == 0 && !pulling) {
					pulling = true;
					startY = (int) event.getY();
					Logger.debug("listview", "在down时候记录当前位置‘");
				}
				break;
			case MotionEvent.ACTION_UP:
				// Releasing while pulling hides the header; releasing in RELEASE_To_REFRESH shows
				// it fully and calls the listener; a release during refreshing changes nothing.
				if (state != REFRESHING && state != LOADING) {
					if (state == PULL_To_REFRESH) {
						state = DONE;
						updateHeaderState();
						Logger.debug("listview", "由下拉刷新状态，到done状态");
					}
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						updateHeaderState();
						notifyRefresh();
						Logger.debug("listview", "由松开刷新状态，到done状态");
					}
				}
				pulling = false;
				flipped = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();

				if (!pulling && firstVisibleItem == 0) {
					Logger.debug("listview", "在move时候记录下位置");
					pulling = true;
					startY = tempY;
				}

				// The branches run in order on one event, so a DONE pull becomes PULL_To_REFRESH
				// and sizes the header at once, but reaching RELEASE_To_REFRESH takes a later
				// move.
				if (state != REFRESHING && pulling && state != LOADING) {
					// 可以松开刷新了
					if (state == RELEASE_To_REFRESH) {
						// Keeps the list pinned to its top while the header is pulled.
						setSelection(0);

						// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
						if (((tempY - startY) / 3 < headerHeight)
								&& (tempY - startY) > 0) {
							state = PULL_To_REFRESH;
							updateHeaderState();
							Logger.debug("listview", "由松开刷新状态转变到下拉刷新状态");
						}
						// 一下子推到顶了
						else if (tempY - startY <= 0) {
							state = DONE;
							updateHeaderState();
							Logger.debug("listview", "由松开刷新状态转变到done状态̬");
						}
					}
					// 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
					if (state == PULL_To_REFRESH) {
						setSelection(0);
						// 下拉到可以进入RELEASE_TO_REFRESH的状态
						if ((tempY - startY) / 3 >= headerHeight + 15) {
							state = RELEASE_To_REFRESH;
							flipped = true;
							updateHeaderState();
							Logger.debug("listview",
									"由done或者下拉刷新状态转变到松开刷新");
						}
						// 上推到顶了
						else if (tempY - startY <= 0) {
							state = DONE;
							updateHeaderState();
							Logger.debug("listview", "由DOne或者下拉刷新状态转变到done状态");
						}
					}

					// done状态下
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							updateHeaderState();
						}
					}

					// 更新headView的size
					if (state == PULL_To_REFRESH) {
						// The header follows the finger at a third of its speed. Example: height
						// 60 and distance 90 give padding -30, so half the header shows.
						headerView.setPadding(0, -1 * headerHeight
								+ (tempY - startY) / 3, 0, 0);

					}

					// 更新headView的paddingTop
					if (state == RELEASE_To_REFRESH) {
						// In this state the padding is at least 15, adding space above the header.
						headerView.setPadding(0, (tempY - startY) / 3
								- headerHeight, 0, 0);
					}
				}

				break;
			}
		}
		return super.onTouchEvent(event);
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void updateHeaderState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			tipsText.setVisibility(View.VISIBLE);

			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnimation);

			tipsText.setText("松开即可加载历史...");
			Logger.debug("listview", "当前状态，松开加载");
			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.INVISIBLE);
			tipsText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (flipped) {
				flipped = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnimation);
				tipsText.setText("下拉可以加载历史...");
			} else {
				tipsText.setText("下拉可以加载历史...");
			}
			Logger.debug("listview", "当前状态，下拉加载");
			break;

		case REFRESHING:
			// Zero padding shows the whole header while loading.
			headerView.setPadding(0, 0, 0, 0);

			progressBar.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.INVISIBLE);
			tipsText.setText("正在加载...");
			Logger.debug("listview", "当前状态,正在加载...");
			break;
		case DONE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);

			progressBar.setVisibility(View.INVISIBLE);
			arrowImage.clearAnimation();
			// Restores the arrow image with no rotation and scrolls back to the first row.
			arrowImage.setImageResource(R.drawable.arrow);
			tipsText.setText("下拉可以加载历史...");
			setSelection(0);
			Logger.debug("listview", "当前状态，done");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		refreshEnabled = true;
	}

	/**
	 * Must be called by the owner after loading, or the header stays expanded and further pulls
	 * are ignored.
	 */
	public void onRefreshComplete() {
		state = DONE;
		updateHeaderState();
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 估算HeadView的size
	private void measureHeader(View child) {
		// A header inflated without a parent has no layout params, so match-parent width and
		// wrap-content height are assumed.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed positive height is measured exactly; otherwise the height is unconstrained so
		// the natural height is reported.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setListAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setHasMore(boolean hasData) {
		if (!hasData) {
			// Once removed, the header is not added back anywhere in this class.
			removeHeaderView(headerView);
		}
	}
}
