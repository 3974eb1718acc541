/*
 * Part of the host's stand-in (stubs/, see README): Robolectric's ParcelFileDescriptor.createPipe
 * gives two ends of one plain file, so a reader can meet the end of the data before the writer has
 * written it. This gives a real pipe, a FIFO of this machine, as Android's does.
 */
package stubs.device;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class PipeShadow extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = File.createTempFile("pipe", null);
        fifo.delete();
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo " + fifo);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // the writing end first: opening a FIFO to read waits for a writer
        ParcelFileDescriptor writeSide = open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor readSide = open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {readSide, writeSide};
    }
}
