// Stand-in for android.support.v7.widget.RecyclerView (support library recyclerview-v7, not on Maven
// Central): a small list container whose LayoutManager measures and places the views the Adapter
// makes. Only the members the project calls (recyclerview/ package) plus setAdapter/setLayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();
    private final State state = new State();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.owner = null;
        this.adapter = adapter;
        if (adapter != null) adapter.owner = this;
        recycler.scrap.clear();
        requestLayout();
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) layoutManager.owner = this;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (layoutManager == null) {
            super.onMeasure(widthSpec, heightSpec);
        } else {
            layoutManager.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        removeAllViewsInLayout();
        if (adapter == null) return;
        int top = getPaddingTop();
        for (int i = 0; i < adapter.getItemCount() && top < b - t; i++) {
            View child = recycler.getViewForPosition(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int ws = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            child.measure(ws, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            addViewInLayout(child, -1, lp, true);
            int left = getPaddingLeft() + lp.leftMargin;
            child.layout(left, top + lp.topMargin, left + child.getMeasuredWidth(), top + lp.topMargin + child.getMeasuredHeight());
            ViewHolder holder = (ViewHolder) child.getTag(R_HOLDER);
            adapter.onViewAttachedToWindow(holder);
            top += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
        }
    }

    // key of the view tag that holds a child's ViewHolder (any resource-like id works for a tag key)
    static final int R_HOLDER = 0x7f0fffff;

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public final void notifyDataSetChanged() {
            if (owner != null) {
                owner.recycler.scrap.clear();
                owner.requestLayout();
            }
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public final class Recycler {
        final ArrayList<View> scrap = new ArrayList<View>();

        public View getViewForPosition(int position) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = null;
            for (int i = 0; i < scrap.size(); i++) {
                ViewHolder h = (ViewHolder) scrap.get(i).getTag(R_HOLDER);
                if (((Integer) h.itemView.getTag(R_HOLDER + 1)) == type) {
                    holder = h;
                    scrap.remove(i);
                    break;
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                holder.itemView.setTag(R_HOLDER, holder);
                holder.itemView.setTag(R_HOLDER + 1, type);
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (!(lp instanceof LayoutParams)) {
                holder.itemView.setLayoutParams(lp == null
                        ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : layoutManagerParams(lp));
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }

        public void recycleView(View view) {
            if (view.getParent() == null && !scrap.contains(view)) scrap.add(view);
        }
    }

    LayoutParams layoutManagerParams(ViewGroup.LayoutParams lp) {
        return layoutManager != null ? layoutManager.generateLayoutParams(lp) : new LayoutParams(lp);
    }

    public static class State {
    }

    public abstract static class LayoutManager {
        RecyclerView owner;

        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            owner.setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        }

        LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
            return new LayoutParams(lp);
        }

        public int getItemCount() {
            return owner == null || owner.adapter == null ? 0 : owner.adapter.getItemCount();
        }

        public void setMeasuredDimension(int widthSize, int heightSize) {
            owner.setMeasuredDimension(widthSize, heightSize);
        }

        public int getPaddingLeft() {
            return owner == null ? 0 : owner.getPaddingLeft();
        }

        public int getPaddingRight() {
            return owner == null ? 0 : owner.getPaddingRight();
        }

        public int getPaddingTop() {
            return owner == null ? 0 : owner.getPaddingTop();
        }

        public int getPaddingBottom() {
            return owner == null ? 0 : owner.getPaddingBottom();
        }

        // this stand-in has no item decorations, so every inset is 0
        public void calculateItemDecorationsForChild(View child, Rect outRect) {
            outRect.set(0, 0, 0, 0);
        }
    }
}
