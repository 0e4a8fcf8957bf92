package com.brilaRia.donbigg;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count so each column's width on the RecyclerView comes as close as possible to
 * screen width divided by the starting span.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

	protected int columns;
	/**
	 * A weak reference stops the manager from keeping a detached view alive. It stays empty until
	 * the manager is attached.
	 */
	protected WeakReference<RecyclerView> recyclerRef =
				new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int startSpan) {
		super(context, startSpan);
}

	/**
	 * Puts off the span calculation until the view has a width. It removes itself first so it runs
	 * only once.
	 */
	protected final class SpanLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener
	{

			private RecyclerView recyclerView;

			public SpanLayoutListener(RecyclerView recyclerView) {
				this.recyclerView = recyclerView;
		}

			@Override
		public final void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// The starting span is the starting point for the calculation, and the adjusted span
				// leaves it as it is.
				ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
		}
}

protected final int computeSpanCount(int startSpan) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null)
		{
			return startSpan;
		}

		// Width is 0 before the first layout. The starting span is kept, and the calculation runs
		// again after layout.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanLayoutListener(recyclerView));

			return startSpan;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.shouldAdjustColumns(context))
		{
			int viewWidth = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);

			// the layout's column width should be as close as possible to the screen's
			int screenColumnWidth = screenWidth / startSpan;

			// column widths shrink as the span grows, so the search starts from one column
			int spanCount = 1;
			int bestSpanCount = spanCount;
			int bestSpanCountDiff = Integer.MAX_VALUE;
			int lastSpanDiff = Integer.MAX_VALUE;

			// try at most 9 span counts and look for the best option
			for (int i=0; i < 9; ++i, ++spanCount)
			{
				int columnWidth = viewWidth/spanCount;
				int spanDiff = Math.abs(columnWidth - screenColumnWidth);

				if (spanDiff < bestSpanCountDiff)
				{
					bestSpanCount = spanCount;
					bestSpanCountDiff = spanDiff;
					lastSpanDiff = spanDiff;
				}
				else if (spanDiff > lastSpanDiff)
				{
					// if we're getting worse, no use to continue
					break;
				}
				lastSpanDiff = spanDiff;
			}

			return bestSpanCount;
		}
		return startSpan;
}

@Override
public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		recyclerRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(columns));
}

@Override
public void onDetachedFromWindow(
RecyclerView recyclerView,
RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerRef = new WeakReference<>(null);
}

@Override
public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// columns follows each span count set from outside, so a later recalculation starts from
		// it; the adjusted span counts bypass this.
		this.columns = spanCount;
}
}
