// Stands in for the Android support library's android.support.v7.widget.DefaultItemAnimator (not
// served by any registry): the items of this RecyclerView change without animation.
package android.support.v7.widget;

/**
 * Does nothing here; the library animates item changes.
 */
public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
