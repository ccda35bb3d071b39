/*
 * Stand-in for the skeleton-loading library that MainButtonHandler uses (not served by any
 * registry). show() puts the loading layout in place of a list's rows or of a view; hide() puts
 * the original back. Shimmer, angle, duration and frozen are accepted and not animated.
 */
package skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SkeletonBuilder {

    public static RecyclerViewSkeleton bindRecyclerView(RecyclerView recyclerView) {
        return new RecyclerViewSkeleton(recyclerView);
    }

    public static ViewSkeleton bindView(View view) {
        return new ViewSkeleton(view);
    }

    public static class RecyclerViewSkeleton implements SkeletonLoader {
        private final RecyclerView recyclerView;
        private RecyclerView.Adapter actualAdapter;
        private int layoutId;
        private int count = 10;

        RecyclerViewSkeleton(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public RecyclerViewSkeleton adapter(RecyclerView.Adapter adapter) {
            actualAdapter = adapter;
            return this;
        }

        public RecyclerViewSkeleton load(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public RecyclerViewSkeleton count(int count) {
            this.count = count;
            return this;
        }

        public RecyclerViewSkeleton shimmer(boolean shimmer) {
            return this;
        }

        public RecyclerViewSkeleton angle(int angle) {
            return this;
        }

        public RecyclerViewSkeleton duration(int millis) {
            return this;
        }

        public RecyclerViewSkeleton frozen(boolean frozen) {
            return this;
        }

        /**
         * The list shows count rows of the loading layout until hide().
         */
        public RecyclerViewSkeleton show() {
            recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View row = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
                    return new RecyclerView.ViewHolder(row) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return count;
                }
            });
            return this;
        }

        @Override
        public void hide() {
            recyclerView.setAdapter(actualAdapter);
        }
    }

    public static class ViewSkeleton implements SkeletonLoader {
        private final View actualView;
        private View skeletonView;
        private int layoutId;

        ViewSkeleton(View view) {
            this.actualView = view;
        }

        public ViewSkeleton load(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public ViewSkeleton duration(int millis) {
            return this;
        }

        /**
         * The view's parent holds the loading layout in the view's place until hide().
         */
        public ViewSkeleton show() {
            ViewGroup parent = (ViewGroup) actualView.getParent();
            if (parent != null) {
                skeletonView = LayoutInflater.from(actualView.getContext()).inflate(layoutId, parent, false);
                int index = parent.indexOfChild(actualView);
                parent.removeView(actualView);
                parent.addView(skeletonView, index, actualView.getLayoutParams());
            }
            return this;
        }

        @Override
        public void hide() {
            if (skeletonView == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) skeletonView.getParent();
            int index = parent.indexOfChild(skeletonView);
            parent.removeView(skeletonView);
            parent.addView(actualView, index);
            skeletonView = null;
        }
    }
}
