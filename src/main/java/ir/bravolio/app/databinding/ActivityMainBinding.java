/*
 * Binds the views of the main activity layout to typed fields so callers can reach them without
 * repeated lookups. Callers either use an inflate overload, which inflates the layout and passes
 * the new root to bind, or pass an existing root to bind directly. bind looks up each required
 * child by id in a fixed order and stops at the first one that is missing, throwing with that id's
 * resource name. The root view is stored twice: as rootView, which getRoot returns, and as
 * rootContent.
 */
package ir.bravolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.bravolio.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the view passed to bind. It is the same object as rootContent.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout contentContainer;

    @NonNull
    public final View navigationBarScrim;

    @NonNull
    public final LinearLayout offlinePanel;

    @NonNull
    public final MaterialButton offlineRetryButton;

    @NonNull
    public final ProgressBar offlineSpinner;

    @NonNull
    public final TextView offlineStatus;

    @NonNull
    public final TextView offlineTitle;

    @NonNull
    public final FrameLayout rootContent;

    @NonNull
    public final LinearLayout splashPanel;

    @NonNull
    public final View statusBarScrim;

    @NonNull
    public final WebView webView;

    /**
     * Private, so instances come only from bind, which checks every child for null before calling
     * this.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout contentContainer,
            @NonNull View navigationBarScrim,
            @NonNull LinearLayout offlinePanel,
            @NonNull MaterialButton offlineRetryButton,
            @NonNull ProgressBar offlineSpinner,
            @NonNull TextView offlineStatus,
            @NonNull TextView offlineTitle,
            @NonNull FrameLayout rootContent,
            @NonNull LinearLayout splashPanel,
            @NonNull View statusBarScrim,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.contentContainer = contentContainer;
        this.navigationBarScrim = navigationBarScrim;
        this.offlinePanel = offlinePanel;
        this.offlineRetryButton = offlineRetryButton;
        this.offlineSpinner = offlineSpinner;
        this.offlineStatus = offlineStatus;
        this.offlineTitle = offlineTitle;
        this.rootContent = rootContent;
        this.splashPanel = splashPanel;
        this.statusBarScrim = statusBarScrim;
        this.webView = webView;
    }

    /**
     * Returns the view passed to bind, typed as FrameLayout because bind casts it to that type.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the view is not attached, and the root's XML layout parameters have no
     * parent to be resolved against.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates without attaching, even when attachToParent is true. Inflating with
        // attach set would return the parent, but bind needs the layout's own root. When
        // attachToParent is true, callers must also supply a non-null parent, because addView is
        // then called on it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup. If a lookup returns null, the exception at the end
        // names exactly that view. For example, if offlineSpinner is absent, id still holds
        // R.id.offlineSpinner when the throw is reached.
        int id = R.id.contentContainer;
        // Searches rootView's descendants for the id, so a root that itself carries the id does
        // not satisfy this lookup.
        FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
        if (contentContainer != null) {
            id = R.id.navigationBarScrim;
            View navigationBarScrim = ViewBindings.findChildViewById(rootView, id);
            if (navigationBarScrim != null) {
                id = R.id.offlinePanel;
                LinearLayout offlinePanel = ViewBindings.findChildViewById(rootView, id);
                if (offlinePanel != null) {
                    id = R.id.offlineRetryButton;
                    MaterialButton offlineRetryButton = ViewBindings.findChildViewById(rootView, id);
                    if (offlineRetryButton != null) {
                        id = R.id.offlineSpinner;
                        ProgressBar offlineSpinner = ViewBindings.findChildViewById(rootView, id);
                        if (offlineSpinner != null) {
                            id = R.id.offlineStatus;
                            TextView offlineStatus = ViewBindings.findChildViewById(rootView, id);
                            if (offlineStatus != null) {
                                id = R.id.offlineTitle;
                                TextView offlineTitle = ViewBindings.findChildViewById(rootView, id);
                                if (offlineTitle != null) {
                                    // rootContent is not looked up. The root is cast directly, so
                                    // a root that is not a FrameLayout fails here with
                                    // ClassCastException rather than the missing-view exception
                                    // below.
                                    FrameLayout rootContent = (FrameLayout) rootView;
                                    id = R.id.splashPanel;
                                    LinearLayout splashPanel = ViewBindings.findChildViewById(rootView, id);
                                    if (splashPanel != null) {
                                        id = R.id.statusBarScrim;
                                        View statusBarScrim = ViewBindings.findChildViewById(rootView, id);
                                        if (statusBarScrim != null) {
                                            id = R.id.webView;
                                            WebView webView = ViewBindings.findChildViewById(rootView, id);
                                            if (webView != null) {
                                                // This point is reached only when all ten looked-up
                                                // children are non-null, so every @NonNull field
                                                // holds a real view.
                                                return new ActivityMainBinding(
                                                        (FrameLayout) rootView,
                                                        contentContainer,
                                                        navigationBarScrim,
                                                        offlinePanel,
                                                        offlineRetryButton,
                                                        offlineSpinner,
                                                        offlineStatus,
                                                        offlineTitle,
                                                        rootContent,
                                                        splashPanel,
                                                        statusBarScrim,
                                                        webView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached through any failed lookup. getResourceName turns the stored id into its
        // package:type/entry name for the message.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
