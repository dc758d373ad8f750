/*
 * Records which integer a call assigned to its result and notifies listeners. After the
 * intercepted call returns, a non-null result and an Integer second argument are stored in the
 * tracker's assignedVariants map and passed to every VariantListener in the tracker's list.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Iterator;

class AssignmentHandler extends MethodListener {
    final VariantTracker tracker;

    AssignmentHandler(VariantTracker variantTracker) {
        this.tracker = variantTracker;
    }

    @Override
    public void afterCall(Method method, Object object, Object[] args, Object result) {
        boolean flag = LoopFlags.singleShot;

        // The call is ignored unless it returned something and its second argument is an Integer,
        // so the cast on the next lines cannot fail.
        if (result != null && args.length >= 2 && args[1] != null && args[1] instanceof Integer) {
            this.tracker.assignedVariants.put(result, (Integer) args[1]);
            Iterator<VariantListener> it = this.tracker.listeners.iterator();
            // The loop stops when the iterator runs out. While LoopFlags.singleShot is false each
            // listener is called; when it is true, at most the first is called.
            do {
                if (!it.hasNext()) {
                    break;
                }
                it.next().onAssigned(result, (Integer) args[1]);
            } while (!flag);
        }
    }
}
