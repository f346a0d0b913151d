// Stand-in for Android-Binding's gueei.binding.Command, which no registry here serves: a view
// model's action, run by a bound click.
package gueei.binding;

import android.view.View;

public abstract class Command {
	public abstract void Invoke(View view, Object... args);
}
