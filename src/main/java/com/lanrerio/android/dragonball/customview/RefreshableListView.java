/*
 * Adds pull-to-refresh at the top and pull-to-load-more at the bottom of a ListView by handling
 * touch events in dispatchTouchEvent before ListView sees them. A header view is always attached,
 * and a footer view is attached once bottom content is set. Dragging resizes the header or footer,
 * and on release update or pullUpUpdate asks that view whether a refresh is due. Each refresh runs
 * an OnUpdateTask's background step, pads it to at least two seconds, then posts the UI step back
 * to the UI thread and closes the header or footer. mState, shared by all these methods, goes from
 * normal to ready to pull to updating, with separate ready and pull states for the bottom.
 */
package com.lanrerio.android.dragonball.customview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class RefreshableListView extends ListView {
	/**
	 * NORMAL is idle; READY means the list is at its top and the next move decides whether to
	 * pull; PULL means the header follows the finger; UPDATING means a refresh is running and
	 * touch handling is skipped. The bottom uses UP_STATE_READY and UP_STATE_PULL the same way.
	 */
	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_PULL = 2;
	private final static int STATE_UPDATING = 3;
	
	// 最小刷新时间
	private final static int MIN_UPDATE_TIME = 2 * 1000; 
	
	/**
	 * Nothing in this class moves mState out of STATE_UPDATING, and because the field is private
	 * that can only happen through setState.
	 */
	private int mState;
	
	protected ListHeaderView mListHeaderView;
	/**
	 * Scaled touch slop from ViewConfiguration: how far the finger must move down, or up for the
	 * bottom, before a drag turns into a pull.
	 */
	private int mTouchSlop;
	
	/**
	 * Y of the active pointer at the last event used; each move's delta is measured against it.
	 */
	private float mLastY;
	// 需要筛选的上一次活动的点id
	private int mActivePointerId;
	/**
	 * Set on ACTION_UP and ACTION_CANCEL, so MOVE events are ignored until the next ACTION_DOWN.
	 */
	private static final int INVALID_POINTER_ID = -1;
	
	
    /**
     * Hooks for one refresh cycle, called in the order onUpdateStart, updateBackground, updateUI.
     */
    public interface OnUpdateTask{
    	// 后台更新数据UI的任务,调用在非UI线程
    	void updateBackground(); 
    	// 更新UI时的接口,调用在UI线程
    	void updateUI();
    	// 更新开始前的接口
    	void onUpdateStart();
    }
    
    private OnUpdateTask mOnUpdateTask;
    
    public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
    
    public RefreshableListView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        initialize();
    }
    
    public void setContentView(int contentId){
    	// The header is passed as the parent only so the inflated root gets layout params from it;
    	// attachToRoot is false and addView attaches it.
    	View view = LayoutInflater.from(getContext()).inflate(contentId, mListHeaderView, false);
    	mListHeaderView.addView(view);
    }
    
    public void setContentView(View v){
    	mListHeaderView.addView(v);
    }
    
    public ListHeaderView getListHeaderView(){
    	return mListHeaderView;
    }
    
    /**
     * Used by update for the top refresh; the bottom refresh uses the separate task set by
     * setOnPushUpUpdateTask.
     */
    public void setOnUpdateTask(OnUpdateTask onUpdateTask){
    	mOnUpdateTask = onUpdateTask;
    }
    
    /**
     * 立即开始刷新，在首次加载的时候使用
     */
    public void startUpdateImmediate(){
    	// 防止重复启动刷新
    	if (mState == STATE_UPDATING) {
    		return;
    	}
    	// Scrolls to the first row so the expanded header is visible before the refresh starts.
    	setSelectionFromTop(0, 0);
		mListHeaderView.moveToUpdateHeight();
    	// 开始下一轮刷新
    	update();
    }
       
    /**
     * 设置头部View的回调
     * @param listener
     */
    public void setOnHeaderViewChangedListener(OnHeaderViewChangedListener listener){
    	// Stored on the header view itself, not in this class.
    	mListHeaderView.mOnHeaderViewChangedListener = listener;
    }

	private void initialize(){
		Context context = getContext();
		
		mListHeaderView = new ListHeaderView(context, this);
		
        // Added as a non-selectable header, so adapter position 0 is always this header;
        // isFirstViewTop relies on that.
        addHeaderView(mListHeaderView, null, false);
        
        // Created here, but added to the list as a footer only by setBottomContentView.
        mListBottomView = new ListBottomView(getContext(), this);
        
        mState = STATE_NORMAL;
        
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        
        // 关闭header的divider
        setHeaderDividersEnabled(false);
	}
	
    private void pullUpUpdate(){
    	if (mListBottomView.isUpdateNeeded()) {
    		if (mOnPullUpUpdateTask != null) {
    			mOnPullUpUpdateTask.onUpdateStart();
    		}
    		// getAdapter returns ListView's wrapped adapter, so the count includes the header and
    		// footer rows; only whether the count changes matters here.
    		final int preAdapterCount = getAdapter().getCount();
            mListBottomView.startUpdate(new Runnable() {
				@Override
				public void run() {
					final long startTime = System.currentTimeMillis();
					// 执行后台任务
					if (mOnPullUpUpdateTask != null) {
						mOnPullUpUpdateTask.updateBackground();
					}
					// 检测最小刷新时间，不足则等待
					final long endTime = System.currentTimeMillis();
					// Pads the cycle to MIN_UPDATE_TIME: if the background step took 500 ms,
					// remainTime is 1500 and the thread sleeps that long; at 2500 ms it is
					// negative and there is no sleep.
					long remainTime = MIN_UPDATE_TIME - (endTime - startTime);
					if (remainTime > 0) {
						try {
							Thread.sleep(remainTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// post runs the rest on the UI thread, where updateUI must run.
					post(new Runnable() {
						@Override
						public void run() {
							// 判断是否有新数据
				             if (getAdapter().getCount() != preAdapterCount) {
				                 // 更新后端数据ui
				                 if(mOnPullUpUpdateTask != null){
				                     mOnPullUpUpdateTask.updateUI();
				                 }
				                 // With new rows the footer closes at once instead of animating.
				                 mListBottomView.closeImediately(0);
				         	}else {
				                 // 没有新数据的话就关闭底部，等关闭动画结束后再更新UI
				                 int closeDuration = mListBottomView.close(0);
				                 // When nothing new arrived, updateUI waits for the close
				                 // animation: close returns its duration and postDelayed uses it.
				                 postDelayed(new Runnable() {
								@Override
								public void run() {
									// 更新后端数据ui
				                     if(mOnPullUpUpdateTask != null){
				                         mOnPullUpUpdateTask.updateUI();
				                     }
								}
				             }, closeDuration);
					    }
						}
					});
				}
   		});
    		// Set after startUpdate returns; from here on dispatchTouchEvent passes every event
    		// straight to ListView.
    		mState = STATE_UPDATING;
		}else {
			// 如果不需要更新直接隐藏
			mListBottomView.close(0);
		}
    }
    
	/**
	 * Called when a top pull ends and by startUpdateImmediate; it refreshes only if the header
	 * reports isUpdateNeeded, and otherwise it just closes the header.
	 */
	protected void update(){
		// 判断是否达到刷新条件
		if (mListHeaderView.isUpdateNeeded()) {
			if (mOnUpdateTask != null) {
				// onUpdateStart runs on the calling thread before the header starts its update.
				mOnUpdateTask.onUpdateStart();
			}
			mListHeaderView.startUpdate(new Runnable() {
				@Override
				public void run() {
					final long startTime = System.currentTimeMillis();
					// 执行后台任务
					if (mOnUpdateTask != null) {
						mOnUpdateTask.updateBackground();
					}
					// 检测最小刷新时间，不足则等待
					final long endTime = System.currentTimeMillis();
					// Same two-second padding as in pullUpUpdate.
					long remainTime = MIN_UPDATE_TIME - (endTime - startTime);
					if (remainTime > 0) {
						try {
							Thread.sleep(remainTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// On the UI thread the header is closed first, then updateUI runs.
					post(new Runnable() {
						@Override
						public void run() {
							// 隐藏刷新头部
							mListHeaderView.close(0);
							// 执行更新UI
							if (mOnUpdateTask != null) {
								mOnUpdateTask.updateUI();
							}
						}
					});
				}
			});
			mState = STATE_UPDATING;
		}else {
			// 如果不需要更新直接隐藏
			mListHeaderView.close(0);
		}
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		// While a refresh runs no pull state is tracked, and the list scrolls normally.
		if (mState == STATE_UPDATING) {
			return super.dispatchTouchEvent(ev);
		}
		final int action = ev.getAction();
        // using the auto masked action is not neccessary but useful if updating from
        // android versions prior to API level 8
        switch (action & MotionEventCompat.ACTION_MASK) {
        // first pressed gesture has started
        case MotionEvent.ACTION_DOWN: {
        	
            // The first finger becomes the active pointer, and its y is the base for later deltas.
            mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
            mLastY = ev.getY();
            
            // Both checks may set mState. If the list is at its top and bottom at once, as with a
            // short list, isLastViewBottom runs second and UP_STATE_READY wins.
            isFirstViewTop();
            isLastViewBottom();
            break;
        }

        // secondary pointers went down
        case MotionEventCompat.ACTION_POINTER_DOWN:{
            final int index = MotionEventCompat.getActionIndex(ev);
            final float y = MotionEventCompat.getY(ev, index);
            mLastY = y;
            // The new finger takes over as the active pointer, and mLastY was reset to its y so
            // the delta does not jump.
            mActivePointerId = MotionEventCompat.getPointerId(ev, index);
            break;
        }

        // secondary pointers went up
        case MotionEventCompat.ACTION_POINTER_UP:{
            onSecondaryPointerUp(ev);
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (mActivePointerId == INVALID_POINTER_ID) {
                break;
            }
            
            // Rechecking on each move in NORMAL lets a drag that began mid-list start pulling once
            // the list reaches its top or bottom.
            if (mState == STATE_NORMAL) {
                isFirstViewTop();
                isLastViewBottom();
            }

            if (mState == STATE_READY) {
                final int pointerId = mActivePointerId;
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                // deltaY > 0 means the finger moved down. mLastY advances only for upward moves or
                // moves of at least mTouchSlop, so small downward steps add up: with a slop of 8,
                // moves of 3, 3 and 3 give deltas 3, 6 and 9, and only the third starts the pull.
                int deltaY = (int) (y - mLastY);
                if (deltaY <= 0 || deltaY >= mTouchSlop) {
                    mLastY = y;
                }
                
                if (deltaY <= 0 || Math.abs(deltaY) < mTouchSlop) {
                    mState = STATE_NORMAL;
                }else {
                    // 先以Cancel分发给子视图，再由自身onTouchEvent处理
                    mState = STATE_PULL;
                    // Children and the list's own onTouchEvent get this event as ACTION_CANCEL,
                    // which ends any press or scroll they track; afterwards it is restored to
                    // ACTION_MOVE.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    // Resets the position to the active pointer before onTouchEvent sees it.
                    ev.setLocation(x, y);
                    onTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_MOVE);
                }
                 
            }else if (mState == UP_STATE_READY) {
                final int pointerId = mActivePointerId;
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                int deltaY = (int) (y - mLastY);
                // Mirror of the top case with the signs reversed: only upward moves of at least
                // mTouchSlop start the bottom pull.
                if (deltaY >= 0 || -deltaY >= mTouchSlop) {
                    mLastY = y;
                }

                // 如果不是向上滑，则清除状态
                if (deltaY >= 0 || Math.abs(deltaY) < mTouchSlop) {
                    mState = STATE_NORMAL;
                }else {
                    // 先以Cancel分发给子视图，再由自身onTouchEvent处理
                    mState = UP_STATE_PULL;
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    ev.setLocation(x, y);
                    onTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_MOVE);
                }
            }
            if (mState == STATE_PULL) {
                final int pointerId = mActivePointerId;
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                // mLastY was just set to y when the pull began, so the first PULL event adds 0.
                // After that each event grows the header by 5/9 of the finger's movement with
                // integer division: an 18 px downward move adds 10 px.
                int deltaY = (int) (y - mLastY);
                mLastY = y;
                final int realHeight = mListHeaderView.getHeight(); 
                // Returning true without calling super keeps ListView from scrolling while the
                // header is being pulled.
                setHeaderHeight(realHeight + deltaY * 5 / 9);
                // 返回的时候不交给父类处理
                return true;
            }else if (mState == UP_STATE_PULL) {
                final int pointerId = mActivePointerId;
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                int deltaY = (int) (y - mLastY);
                mLastY = y;
                // Upward moves are negative, so subtracting grows the footer: a move of -18 adds
                // 10 px.
                final int realHeight = mListBottomView.getHeight(); 
                setBottomHeight(realHeight - deltaY * 5 / 9);
                // 返回的时候不交给父类处理
                return true;
            }

            break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:{
            // Clearing the pointer stops MOVE handling; the pull is then resolved, and the event
            // still reaches ListView.
            mActivePointerId = INVALID_POINTER_ID;
            if (mState == STATE_PULL) {
                // 如果头部已经达到显示条件则弹回,否则隐藏
                update();
            }else if (mState == UP_STATE_PULL) {
                // 如果底部已经达到显示条件则弹回,否则隐藏
                pullUpUpdate();
            }
            
            break;
        }
        
        }

		return super.dispatchTouchEvent(ev);
	}
	
	private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        // Acts only when the lifted finger was the active one. Another finger takes over, index 1
        // if index 0 lifted and index 0 otherwise, and mLastY is reset to its y.
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastY = MotionEventCompat.getY(ev, newPointerIndex);
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }
	
	/**
	 * 设置ListView的状态
	 * @param state
	 */
	void setState(int state){
		// Package-visible setter, the only way mState changes from outside this class.
		mState = state;
	}
	
	protected void setHeaderHeight(int height){
		mListHeaderView.setHeaderHeight(height);
	}
	
    protected void setBottomHeight(int height){
        mListBottomView.setBottomHeight(height);
    }
	
	private boolean isFirstViewTop(){
		boolean isFirstViewTop = false;
        // 检测对应视图是否开启
        if (!mCanPulldown) {
            return false;
        }
		int count = getChildCount();
		// An empty list counts as at its top but does not set STATE_READY.
		if (count == 0) {
			isFirstViewTop = true;
		}else {
			int firstPosition = getFirstVisiblePosition();
			View view = getChildAt(0);
			// Child 0 at position 0 is the header, so this asks whether the header's top edge sits
			// at the list's top.
			if(view.getTop() == 0 && firstPosition == 0){
				isFirstViewTop = true;
			}
			if (isFirstViewTop) {
				mState = STATE_READY;
			}
		}
		return isFirstViewTop;
	}
	
	private boolean isLastViewBottom(){
	    boolean isLastViewBottom = false;
	    // 检测对应视图是否开启
	    if (!mCanPullup) {
            return false;
        }
        int count = getChildCount();
        // Pull-up stays off until setBottomContentView sets mPullUpRefreshEnabled, which also
        // attaches the footer.
        if (count == 0 || !mPullUpRefreshEnabled) {
            return false;
        }
        int lastPosition = getLastVisiblePosition();
        // With the footer attached, the last adapter position is the footer, so this checks that
        // the footer is on screen.
        if (lastPosition == getAdapter().getCount() - 1) {
            // 最后一个子View的底部到达ListView底部（留2像素余量）即说明滑到底了
            View lastView = getChildAt(getChildCount() - 1);
            // Bottom edge with a 2 px tolerance: for an 800 px tall list, the last child must
            // reach 798.
            int listViewHeight = getBottom() - getTop() - 2;
            if (lastView.getBottom() >= listViewHeight ) {
                isLastViewBottom = true;
            }
            if (isLastViewBottom) {
                mState = UP_STATE_READY;
            }
        }
        return isLastViewBottom;
	}
	

    
    public interface OnHeaderViewChangedListener{
    	public abstract void onViewChanged(View view, boolean visible);
		public abstract void onViewUpdating(View view);
		public abstract void onViewUpdateFinish(View view);
    }

	/**
	 * Adds no methods to OnUpdateTask; setOnPushUpUpdateTask accepts only this subtype.
	 */
	public interface OnPushUpUpdateTask extends OnUpdateTask {
	}
	
	
	/**
	 * 底部相关=================================================
	 */
	
	private static final int UP_STATE_READY = 4;
	private static final int UP_STATE_PULL = 5;
	protected ListBottomView mListBottomView;
	private OnPushUpUpdateTask mOnPullUpUpdateTask;
	/**
	 * While false, isLastViewBottom returns false, so the bottom pull never starts.
	 */
	private boolean mPullUpRefreshEnabled = false;
	
	
    /**
     * 设置底部ListView的内容
     * @param contentId
     */
    public void setBottomContentView(int contentId){
    	
        View view = LayoutInflater.from(getContext()).inflate(contentId, mListBottomView, false);
        setBottomContentView(view);
    }
    
    /**
     * 设置底部ListView的内容
     * @param v
     */
    public void setBottomContentView(View v){
    	// Turns on pull-up and attaches the footer; the content is added to the footer before the
    	// footer joins the list.
    	mPullUpRefreshEnabled  = true;
        mListBottomView.addView(v);
        addFooterView(mListBottomView, null, false);
    }
        
    public void setOnPushUpUpdateTask(OnPushUpUpdateTask onUpdateTask){
        mOnPullUpUpdateTask = onUpdateTask;
    }
    
    /**
     * 设置底部ListView的回调
     * @param listener
     */
    public void setOnBottomViewChangedListener(OnBottomViewChangedListener listener){
    	// OnBottomViewChangedListener extends OnHeaderViewChangedListener, so it fits the footer's
    	// field of the header listener type.
    	mListBottomView.mOnHeaderViewChangedListener = listener;
    }
    
	public interface OnBottomViewChangedListener extends OnHeaderViewChangedListener{
		
	}
	
	
	/**
	 * 屏蔽某个方向的上拉与下拉
	 */

    boolean mCanPulldown = true;
    boolean mCanPullup = true;
    /**
     * Once disabled, isFirstViewTop returns false at once, so the list never enters STATE_READY or
     * a top pull; disablePullup does the same for the bottom.
     */
    public void disablePulldown() {
    	// 屏蔽下拉刷新
    	mCanPulldown = false;
    
    }
    public void disablePullup() {
    	// 屏蔽拉起更多刷新
    	mCanPullup = false;
    }
}
