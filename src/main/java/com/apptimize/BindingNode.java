/*
 * The contract each bound view offers its tree: it is re-read from its source, rebinds its
 * children, gathers its descendants and records which property setters are hooked.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A bound view: its state follows its source's, its children are bound in turn.
 */
interface BindingNode extends ViewSource {
    void refresh();

    void update(ViewSource source, Integer index);

    void freeze();

    void refreshState();

    void reloadChildren();

    void collectDescendants(Set<ViewSource> target);

    void markHooked(ResolverKey property, Method setter);

    void dispatchEnter();

    void dispatchExit();
}
