/*
 * Sends files to a receiver as one YModem batch over a pair of byte streams, with a 16-bit CRC on
 * each block. For each file, batchSend waits for the receiver's 'C', sends a header block, waits
 * again, sends numbered data blocks and closes the file with EOT. After the last file it ends the
 * batch with an empty header block. Every reply is read through readByte, whose wait restarts for
 * each byte, so any 10-second silence aborts the whole batch.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * YModem batch sender with CRC-16 blocks, as the Load tab uses it.
 */
public class YModem {
    private static final byte SOH = 0x01;
    private static final byte STX = 0x02;
    private static final byte EOT = 0x04;
    private static final byte ACK = 0x06;
    private static final byte CAN = 0x18;
    private static final byte CPMEOF = 0x1A;
    /**
     * Limits the EOT loop and sendBlock's retries; a block is written at most this many times.
     */
    private static final int MAX_ERRORS = 10;
    /**
     * The wait applies per byte in readByte and restarts for each byte, not for a whole reply.
     */
    private static final int WAIT_MS = 10000;

    private final InputStream in;
    private final OutputStream out;
    private final CustomProgressMonitor progress;
    private final CRC crc = new CRC16();

    public YModem(InputStream in, OutputStream out, CustomProgressMonitor progress) {
        this.in = in;
        this.out = out;
        this.progress = progress;
    }

    /**
     * Sends the files as one batch. Throws an IOException that names the failure when the
     * receiver cancels, stays silent or refuses a block too often.
     */
    public void batchSend(int blockSize, Path... files) throws IOException {
        try {
            for (Path file : files) {
                byte[] data = Files.readAllBytes(file);
                waitForC();
                // Block 0 holds the file name, a NUL and the decimal length, zero-padded to 128
                // bytes; a 2000-byte file a.pt2 sends "a.pt2", NUL, "2000".
                sendBlock(0, (file.getFileName() + "\0" + data.length).getBytes(), 128, (byte) 0);
                waitForC();
                // Ceiling division: 2000 bytes at 1024 per block gives 2 blocks, the last holding
                // 976 bytes padded with CPMEOF; an empty file sends no data blocks.
                int blocks = (data.length + blockSize - 1) / blockSize;
                for (int i = 0; i < blocks; i++) {
                    int from = i * blockSize;
                    sendBlock(i + 1, Arrays.copyOfRange(data, from, Math.min(from + blockSize, data.length)), blockSize, CPMEOF);
                    // With 2 blocks this reports 50, then 100.
                    if (progress != null) progress.setProgress((i + 1) * 100 / blocks);
                }
                int errors = 0;
                do {
                    // Because of the pre-increment, EOT is sent up to ten times and the eleventh
                    // try throws.
                    if (++errors > MAX_ERRORS) throw new IOException("No ACK for end of file");
                    out.write(EOT);
                    out.flush();
                } while (readAnswer() != ACK);
            }
            waitForC();
            // An all-zero block 0 tells the receiver the batch has ended.
            sendBlock(0, new byte[0], 128, (byte) 0);
        } catch (TimeoutException e) {
            throw new IOException("Timeout: no answer from the unit");
        }
    }

    private void sendBlock(int number, byte[] data, int size, byte pad) throws IOException, TimeoutException {
        byte[] block = new byte[size + 5];
        block[0] = size == 1024 ? STX : SOH;
        // Only the low 8 bits go out, so block 256 is sent as 0 with complement 0xFF.
        block[1] = (byte) number;
        block[2] = (byte) ~number;
        byte[] payload = Arrays.copyOf(data, size);
        // copyOf pads with zeros, and the fill then turns that tail into pad.
        Arrays.fill(payload, data.length, size, pad);
        System.arraycopy(payload, 0, block, 3, size);
        // The CRC covers only the payload and is stored high byte first after it.
        long check = crc.calcCRC(payload);
        block[size + 3] = (byte) (check >> 8);
        block[size + 4] = (byte) check;
        for (int errors = 0; errors < MAX_ERRORS; errors++) {
            out.write(block);
            out.flush();
            // Any answer other than ACK counts as a refusal and resends the same block.
            if (readAnswer() == ACK) return;
        }
        throw new IOException("Block " + number + " refused " + MAX_ERRORS + " times");
    }

    private void waitForC() throws IOException, TimeoutException {
        // Other bytes are dropped; only 'C', a double CAN or a 10-second gap ends the loop.
        while (readAnswer() != 'C') { }
    }

    /** Reads one byte; two CANs in a row cancel the transfer. */
    private int readAnswer() throws IOException, TimeoutException {
        int b = readByte();
        if (b == CAN && readByte() == CAN) throw new IOException("Transfer cancelled by the unit");
        return b;
    }

    private int readByte() throws IOException, TimeoutException {
        Timer timer = new Timer(WAIT_MS).start();
        while (!timer.isExpired()) {
            if (in.available() > 0) return in.read();
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new IOException("Interrupted"); }
        }
        throw new TimeoutException();
    }
}
