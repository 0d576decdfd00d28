/*
 * Binds a page's view to the activity tracker. It resolves the view's activity, gets the page's
 * handlers and view tree, attaches the listeners, then hands the handler list to the binding
 * queue, whose listeners refresh the views.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.List;

/** Starts tracking a page (such as a fragment) shown in an activity. */
class BindPageTask extends Counter {
    final ActivityTracker tracker;
    final PageRef page;
    final View view;

    BindPageTask(ActivityTracker tracker, PageRef page, View view) {
        this.tracker = tracker;
        this.page = page;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = AppUtils.getActivity(this.view.getContext());
        // Nothing is bound when the view's context yields no activity, the page reference no
        // longer holds its page, or tracking is off for that activity.
        if (activity == null || this.page.getPage() == null || !this.tracker.isActivityEnabled(activity)) {
            return;
        }
        List<Child> handlers = this.tracker.getPageHandlers(activity, this.page);
        ViewTreeNode viewTracker = this.tracker.getPageTracker(activity, this.page, this.view);
        this.tracker.attachListeners(viewTracker, this.view);
        this.tracker.bindingQueue.sync(handlers);
    }
}
