// Stand-in for Android-Binding's gueei.binding.Binder, which no registry here serves: it inflates a
// layout and binds each view's attributes in the binding namespace, by name, to the view model's
// public fields (text, background, source, onClick; on a ListView itemSource with itemTemplate,
// clickedItem with onItemClicked, longClickedItem with onItemLongClicked).
package gueei.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gueei.binding.collections.ArrayListObservable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Binder {
	private static final String NAMESPACE = "http://www.gueei.com/android-binding/";
	/**
	 * Read together with the binding that they belong to, not on their own.
	 */
	private static final List<String> PARTNERS = Arrays.asList("itemTemplate", "clickedItem", "longClickedItem");

	/**
	 * Nothing to set up: this binder keeps no state of its own.
	 */
	public static void init(Application application) {
	}

	public static View inflateView(Context context, int layoutId, ViewGroup parent, final Object model) {
		final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context viewContext, AttributeSet attrs) {
				Map<String, String> bindings = new HashMap<String, String>();
				for (int i = 0; i < attrs.getAttributeCount(); i++) {
					if (NAMESPACE.equals(attrs.getAttributeNamespace(i))) {
						bindings.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
					}
				}
				if (bindings.isEmpty()) {
					return null;
				}
				try {
					View view = inflater.createView(viewContext, name, name.contains(".") ? null : "android.widget.", attrs);
					bind(view, bindings, model);
					return view;
				} catch (ClassNotFoundException e) {
					throw new InflateException(e);
				}
			}

			@Override
			public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
				return onCreateView(null, name, viewContext, attrs);
			}
		});
		return inflater.inflate(layoutId, parent, false);
	}

	private static void bind(final View view, Map<String, String> bindings, Object model) {
		for (Map.Entry<String, String> binding : bindings.entrySet()) {
			String attribute = binding.getKey();
			if (PARTNERS.contains(attribute)) {
				continue;
			}
			// The value is read only as a public field name. Converter expressions such as
			// FORMAT(...), which Android-Binding parses, throw here.
			final Object field = field(model, binding.getValue());
			if ("text".equals(attribute)) {
				observe((Observable<?>) field, () -> {
					Object text = ((Observable<?>) field).get();
					((TextView) view).setText(text == null ? null : text.toString());
				});
			} else if ("background".equals(attribute)) {
				observe((Observable<?>) field, () -> view.setBackgroundColor((Integer) ((Observable<?>) field).get()));
			} else if ("source".equals(attribute)) {
				observe((Observable<?>) field, () -> {
					Object id = ((Observable<?>) field).get();
					((ImageView) view).setImageResource(id == null ? 0 : (Integer) id);
				});
			} else if ("onClick".equals(attribute)) {
				view.setOnClickListener(v -> ((Command) field).Invoke(v));
			} else if ("itemSource".equals(attribute)) {
				bindList((ListView) view, (ArrayListObservable<?>) field, bindings.get("itemTemplate"));
			} else if ("onItemClicked".equals(attribute)) {
				final Observable<Object> clicked = (Observable<Object>) field(model, bindings.get("clickedItem"));
				((ListView) view).setOnItemClickListener((parent, row, position, id) -> {
					clicked.set(parent.getItemAtPosition(position));
					((Command) field).Invoke(row);
				});
			} else if ("onItemLongClicked".equals(attribute)) {
				final Observable<Object> clicked = (Observable<Object>) field(model, bindings.get("longClickedItem"));
				((ListView) view).setOnItemLongClickListener((parent, row, position, id) -> {
					clicked.set(parent.getItemAtPosition(position));
					((Command) field).Invoke(row);
					return true;
				});
			}
		}
	}

	private static void bindList(ListView view, final ArrayListObservable<?> items, String template) {
		Context context = view.getContext();
		// aapt keeps the template as written, e.g. "@layout/servers_row".
		final int layoutId = context.getResources().getIdentifier(template.substring(1), null, context.getPackageName());
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return inflateView(parent.getContext(), layoutId, parent, items.get(position));
			}
		};
		items.subscribe(adapter::notifyDataSetChanged);
		view.setAdapter(adapter);
	}

	private static void observe(Observable<?> observable, Runnable show) {
		show.run();
		observable.subscribe(show);
	}

	private static Object field(Object model, String name) {
		try {
			return model.getClass().getField(name).get(model);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(model.getClass().getName() + " has no public field " + name, e);
		}
	}
}
