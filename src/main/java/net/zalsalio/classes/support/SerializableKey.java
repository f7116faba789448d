/*
 * Stored record whose Java serialization carries only its id: a presence flag, then the id as a
 * long when it is set.
 */
package net.zalsalio.classes.support;

import com.orm.SugarRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.zalsalio.simple.support.library.lists.Key;

public class SerializableKey
        extends SugarRecord
        implements Key {

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeBoolean(getId() != null);
        if (getId() != null) {
            out.writeLong(getId());
        }
    }

    /**
     * Must read fields in the same order writeObject wrote them; with no id, setId is never
     * called.
     */
    private void readObject(ObjectInputStream in)
            throws IOException
    {
        boolean hasId = in.readBoolean();
        if (hasId) {
            setId(in.readLong());
        }
    }


}
