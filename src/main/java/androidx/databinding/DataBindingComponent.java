// The app's data-binding component: it has no binding adapters, so the interface is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
