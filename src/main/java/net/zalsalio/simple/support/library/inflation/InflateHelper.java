/*
 * Walks a class and its superclasses, stopping at the first class whose name starts with android.,
 * so the framework's own members are never scanned. injectViewsAndFragments writes the views it
 * finds into annotated fields and attaches click listeners that call annotated methods by
 * reflection. registerLocalReceivers creates one LocalBroadcastManager receiver per annotated
 * method and returns them, so unregisterLocalReceivers can remove them later. Fonts load once per
 * name and are cached in a static map shared by all callers.
 */
package net.zalsalio.simple.support.library.inflation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.SingleActionLocalReceiver;
import net.zalsalio.simple.support.library.anotations.Underline;

/**
 * Reads the annotations of activities, fragments, adapters, presenters and holders: binds
 * {@link InflatableView} fields, applies {@link Font} and {@link Underline}, wires
 * {@link ClickHandler} methods and registers {@link SingleActionLocalReceiver} methods.
 */
public final class InflateHelper {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private InflateHelper() {
    }

    /**
     * Works through type and its superclasses up to the framework's. Views are found in root, or through finder when
     * one is given. A class-level Font applies to every TextView under root, a field-level one to
     * that view only.
     */
    public static void injectViewsAndFragments(final Object target, View root, IViewFinder finder, Class<?> type) {
        // Subclasses are scanned first, so a superclass's class-level Font is applied after the
        // subclass's field fonts and overrides them on the same TextViews.
        for (Class<?> c = type; c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            Font classFont = c.getAnnotation(Font.class);
            if (classFont != null) {
                setTypeface(root, classFont.value());
            }
            for (Field field : c.getDeclaredFields()) {
                InflatableView inflatable = field.getAnnotation(InflatableView.class);
                if (inflatable == null) {
                    continue;
                }
                // With a finder, root is still used for the class-level Font but not for lookups.
                View view = finder != null ? finder.findViewById(inflatable.value()) : root.findViewById(inflatable.value());
                // An optional view that is missing still has null written into its field.
                if (view == null && inflatable.required()) {
                    throw new IllegalStateException("No view for " + field);
                }
                set(field, target, view);
                if (view instanceof TextView) {
                    Font font = field.getAnnotation(Font.class);
                    if (font != null) {
                        setTypeface(view, font.value());
                    }
                    // The underline flag is ORed into the existing paint flags, so flags already
                    // set, such as strike-through, stay.
                    if (field.isAnnotationPresent(Underline.class)) {
                        ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            }
            for (final Method method : c.getDeclaredMethods()) {
                ClickHandler handler = method.getAnnotation(ClickHandler.class);
                if (handler == null) {
                    continue;
                }
                // setAccessible lets private handler methods be called from the listener.
                method.setAccessible(true);
                // One method can serve several ids; each found view gets its own listener calling
                // the same method.
                for (int id : handler.value()) {
                    View view = finder != null ? finder.findViewById(id) : root.findViewById(id);
                    if (view == null) {
                        if (handler.required()) {
                            throw new IllegalStateException("No view for " + method);
                        }
                        continue;
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The handler takes either no arguments or the clicked view; a
                            // method.invoke call with any other signature throws when the view is
                            // clicked.
                            invoke(method, target, method.getParameterTypes().length == 0 ? new Object[0] : new Object[]{v});
                        }
                    });
                }
            }
        }
    }

    /**
     * Registers each SingleActionLocalReceiver method of target, called with (Context, Intent,
     * BroadcastReceiver). The returned receivers go to unregisterLocalReceivers.
     */
    public static List<BroadcastReceiver> registerLocalReceivers(Context context, final Object target) {
        List<BroadcastReceiver> receivers = new LinkedList<>();
        for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (final Method method : c.getDeclaredMethods()) {
                SingleActionLocalReceiver receiver = method.getAnnotation(SingleActionLocalReceiver.class);
                if (receiver == null) {
                    continue;
                }
                method.setAccessible(true);
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Here this is the anonymous receiver, which lets the handler unregister
                        // itself. The handler must accept (Context, Intent, BroadcastReceiver) in
                        // that order.
                        invoke(method, target, new Object[]{context, intent, this});
                    }
                };
                // The IntentFilter matches only the single action the annotation names.
                LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(receiver.value()));
                receivers.add(broadcastReceiver);
            }
        }
        return receivers;
    }

    public static void unregisterLocalReceivers(Context context, List<BroadcastReceiver> receivers) {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // Clearing the list makes a second call with it do nothing.
        receivers.clear();
    }

    /**
     * Colours every TextView under view.
     */
    public static void setTextColor(Context context, View view, int colorRes) {
        // Recurses depth first: TextViews are coloured, ViewGroups have their children visited,
        // and other views are skipped. Subclasses such as Button and EditText count as TextViews.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(context.getResources().getColor(colorRes));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTextColor(context, ((ViewGroup) view).getChildAt(i), colorRes);
            }
        }
    }

    /**
     * Sets the font assets/fonts/&lt;name&gt;.ttf on every TextView under view.
     */
    public static void setTypeface(View view, String name) {
        // Same recursion as setTextColor; each TextView gets its font through the shared cache.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface(view.getContext(), name));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTypeface(((ViewGroup) view).getChildAt(i), name);
            }
        }
    }

    /**
     * Synchronized because the static map is shared across callers. Each name loads from assets
     * once: for example, Roboto-Regular reads fonts/Roboto-Regular.ttf, and later calls reuse that
     * Typeface.
     */
    private static synchronized Typeface typeface(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    private static void set(Field field, Object target, View view) {
        try {
            field.setAccessible(true);
            field.set(target, view);
        } catch (IllegalAccessException e) {
            // Access failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Method method, Object target, Object[] args) {
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An unchecked exception thrown inside the handler is rethrown as it was, and a
            // checked one is wrapped in a RuntimeException. Either way, the handler's own failure
            // surfaces instead of an InvocationTargetException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
    }
}
