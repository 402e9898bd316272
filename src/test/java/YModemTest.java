/*
 * Tests the YModem sender over a pair of pipes, with the unit's side played by a receiver thread.
 * The receiver writes protocol bytes and asserts on each block it reads. Its result is collected
 * through a FutureTask, so a failed assertion surfaces when unit.get() is called. Another test
 * covers a unit that cancels and one that never answers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class YModemTest {
    PipedOutputStream receiverOut;
    DataInputStream receiverIn;

    /** A sender whose unit is played by receiver, run beside it. */
    YModem sender(Callable<Void> receiver) throws IOException {
        PipedInputStream toReceiver = new PipedInputStream(4096), toSender = new PipedInputStream(4096);
        receiverIn = new DataInputStream(toReceiver);
        receiverOut = new PipedOutputStream(toSender);
        YModem ymodem = new YModem(toSender, new PipedOutputStream(toReceiver), null);
        // FutureTask keeps any exception from the receiver, so unit.get() in the test rethrows it.
        if (receiver != null) new Thread(unit = new FutureTask<>(receiver)).start();
        return ymodem;
    }

    FutureTask<Void> unit;

    byte[] block() throws IOException {
        // A 128-byte block is 133 bytes: start byte, block number, its complement, 128 data bytes
        // and a 2-byte CRC. Data therefore begins at index 3.
        byte[] b = new byte[133];
        receiverIn.readFully(b);
        return b;
    }

    static Path file() throws IOException {
        Path p = Files.createTempFile("CU1-P02-20", ".pt2");
        Files.write(p, "firmware".getBytes());
        p.toFile().deleteOnExit();
        return p;
    }

    @Test
    public void resendsARefusedBlock() throws Exception {
        Path file = file();
        YModem ymodem = sender(() -> {
            receiverOut.write('C');
            byte[] header = block();
            // The header block holds the file name, a NUL, then the size in decimal. The content
            // is "firmware", so the size is 8.
            String name = file.getFileName() + "\0" + 8;
            assertEquals(name + "\0", new String(header, 3, name.length() + 1));
            // ACK (6) accepts the header and 'C' asks for the data blocks.
            receiverOut.write(new byte[] {6, 'C'});
            byte[] first = block();
            // NAK (0x15) refuses the first data block, which must then arrive again byte for byte.
            receiverOut.write(0x15);
            assertArrayEquals(first, block());
            assertEquals("firmware", new String(first, 3, 8));
            // The 8 data bytes are padded with 0x1A up to the block size.
            assertEquals(0x1A, first[3 + 8]);
            receiverOut.write(6);
            // EOT (4) ends the file. ACK and 'C' then ask for the next header.
            assertEquals(4, receiverIn.read());
            receiverOut.write(new byte[] {6, 'C'});
            byte[] end = block();
            // A header numbered 0 with all-zero data closes the batch.
            assertEquals(0, end[1]);
            assertTrue(Arrays.equals(new byte[128], Arrays.copyOfRange(end, 3, 131)));
            receiverOut.write(6);
            return null;
        });
        try {
            ymodem.batchSend(128, file);
        } finally {
            unit.get();
        }
    }

    @Test
    public void cancelAndSilenceEndTheBatchWithAMessage() throws Exception {
        YModem ymodem = sender(() -> {
            receiverOut.write('C');
            block();
            // Two CAN bytes (0x18) cancel the transfer after the header.
            receiverOut.write(new byte[] {0x18, 0x18});
            return null;
        });
        try {
            ymodem.batchSend(128, file());
            fail();
        } catch (IOException e) {
            assertEquals("Transfer cancelled by the unit", e.getMessage());
        }
        try {
            // With no receiver nothing is ever written back, so the sender must give up with a
            // timeout.
            sender(null).batchSend(128, file());
            fail();
        } catch (IOException e) {
            assertEquals("Timeout: no answer from the unit", e.getMessage());
        }
    }
}
