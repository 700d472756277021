// Stand-in for androidx.databinding.DataBindingComponent, which the data-binding compiler would
// generate: the app's binding adapters are all static, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
