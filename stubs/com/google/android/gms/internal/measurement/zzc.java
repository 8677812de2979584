// A plain stand-in of Play services' client-side event-editing (EES) runtime. The library's own
// runs only a compiled program that the measurement config brings, and this app loads none. This
// one runs no script: whoever holds it edits the current event of its container and adds created
// events there.
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

public class zzc {
    private final Container container = new Container();

    /**
     * Takes the event into the container as both current and original event. Always applied.
     */
    public boolean zzb(zzaa event) throws zzd {
        this.container.original = event;
        this.container.current = event;
        this.container.created.clear();
        return true;
    }

    /**
     * Whether the current event was edited.
     */
    public boolean zzc() {
        return this.container.current != this.container.original;
    }

    /**
     * Whether created events were added.
     */
    public boolean zzd() {
        return !this.container.created.isEmpty();
    }

    public Container zze() {
        return this.container;
    }

    /**
     * The event being run through the runtime, and the events created beside it.
     */
    public static final class Container {
        zzaa original;
        zzaa current;
        final List<zzaa> created = new ArrayList<>();

        public zzaa zzc() {
            return this.current;
        }

        /**
         * Replaces the current event with an edited one.
         */
        public void edit(zzaa edited) {
            this.current = edited;
        }

        public List<zzaa> zzf() {
            return this.created;
        }
    }
}
