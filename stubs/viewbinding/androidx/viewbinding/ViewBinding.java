// Stand-in for androidx.viewbinding.ViewBinding, which the checked-in databinding/*.java implement:
// androidx.databinding:viewbinding is not served by the registries this build uses. Only getRoot().
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
