/*
 * Adapts menu clicks in one of two modes chosen by kind. In mode 0 a reflected Method is invoked
 * on a listener object. In mode 1 the MenuItem is wrapped through a MenuAction and handed to a
 * real click listener.
 */
package melviza.core;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class MenuItemClickAdapter implements MenuItem.OnMenuItemClickListener {

    public static final Class[] PARAMETER_TYPES = {MenuItem.class};

    public final int kind;

    public Object target;

    public Object listener;

    /**
     * Mode 0: before any click, target must be set to a Method and listener to the object it is
     * invoked on.
     */
    public MenuItemClickAdapter() {
        this.kind = 0;
    }

    public MenuItemClickAdapter(MenuAction menuAction, MenuItem.OnMenuItemClickListener clickListener) {
        this.kind = 1;
        this.target = menuAction;
        this.listener = clickListener;
    }

    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.kind) {
            case 0:
                Object listener = this.listener;
                Method method = (Method) this.target;
                try {
                    // A method that returns a primitive boolean decides the result; any other
                    // return type counts as handled and yields true.
                    if (method.getReturnType() == Boolean.TYPE) {
                        return (Boolean) method.invoke(listener, menuItem);
                    }
                    method.invoke(listener, menuItem);
                    return true;
                } catch (Exception e) {
                    // Reflection failures, including exceptions thrown inside the invoked method,
                    // are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            default:
                MenuAction menuAction = (MenuAction) this.target;
                return ((MenuItem.OnMenuItemClickListener) this.listener).onMenuItemClick(menuAction.wrapMenuItem(menuItem));
        }
    }
}
