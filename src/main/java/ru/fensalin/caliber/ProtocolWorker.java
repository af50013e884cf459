/*
 * Runs a request-reply exchange over a pair of streams, taking requests from the head of a shared
 * queue. run polls until the callback reports cancellation. It sends the head request once and
 * marks it sent with a timestamp, then either reports a timeout or reads a reply frame and passes
 * it to onFrame. The worker only peeks and never removes, so a head request whose result is past
 * sent keeps later ones waiting. Diagnostic requests read a free-length text reply; all others
 * read a length-prefixed frame.
 */
package ru.fensalin.caliber;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProtocolWorker {
    public static final int RESULT_OK = 0;
    public static final int RESULT_TIMEOUT = 1;
    public static final int RESULT_ERROR = 2;
    private static final String TAG = "ProtocolWorker";

    private final InputStream inStream;
    private final OutputStream outStream;
    private final ConcurrentLinkedQueue<Request> queue;

    private final Callback callback;

    /**
     * isCancelled is polled on each loop pass and inside the read loops. onFrame gets either
     * RESULT_OK with the raw frame or RESULT_TIMEOUT with an empty array.
     */
    public interface Callback {
        boolean isCancelled();
        void onFrame(int result, byte[] frame);
    }

    public ProtocolWorker(InputStream inStream, OutputStream outStream, ConcurrentLinkedQueue<Request> queue, Callback callback) {
        this.inStream = inStream;
        this.outStream = outStream;
        this.queue = queue;
        this.callback = callback;
    }

    public void write(byte[] buf) {
        try {
            if (outStream != null) {
                outStream.write(buf);
                // Each sent buffer is logged, decoded as CP1251.
                Log.e("TX", "TX: " + new String(buf, "CP1251"));
            }
        } catch (Exception err) {
            Log.e(TAG, "write error: " + err.getMessage(), err);
            // The link is gone: end the session, so the service reports "Thread ended".
            throw new RuntimeException(err);
        }
    }

    public void run() throws Exception {
        // Reused between frames; it is replaced by a larger array for a long frame and by a fresh
        // one after a diagnostic reply.
        byte[] buffer = new byte[8192];
        int bytes = 0;
        byte[] frame;
        short frameLength;
        Request request;
        long currentTimestamp;

        while (!callback.isCancelled()) {
            //Тормозим для экономии процессорного времени
            Thread.sleep(1L);

            // получаем текущий запрос из очереди, если есть
            request = queue.peek();
            if (request == null) continue;
            if (request.getResult() == Request.Result.none) { // не отправлялся
                // отправить запрос
                write(request.getSendBuffer());
                // установить результат - отправлен
                request.setResult(Request.Result.sent);
                // установить время отправки
                request.setSentTimestamp(System.currentTimeMillis());
            } else if (request.getResult() != Request.Result.sent) continue; // ответ уже передан, запрос ещё в очереди

            // Checked before any reading, so a reply that comes after the deadline is never read
            // for this request. Timeout is in milliseconds, counted from just after the send. E.g.
            // a request sent at 10000 with timeout 3000 times out on the first pass after 13000.
            if ((currentTimestamp = System.currentTimeMillis()) - request.getSentTimestamp() > request.getTimeout()) {
                // пустой фрейм = таймаут
                request.setResult(Request.Result.timeout);
                callback.onFrame(ProtocolWorker.RESULT_TIMEOUT, new byte[0]);
            } else { // запрос в обработке, проверяем входной поток
                // With nothing to read, the loop goes round again and rechecks the timeout.
                if (inStream.available() == 0) continue; // если нет данных

                // читаем стартовый байт
                bytes = 0;
                if (request.getId() == Request.ID_DIAGID) { // ответ диагностических данных
                    bytes += inStream.read(buffer, bytes, 1);
                    // Any other first byte is dropped, and the next pass tries the following byte,
                    // so stray bytes are skipped one at a time.
                    if (buffer[0] != 'D') {
                        Log.e(TAG, "not diagid: " + String.format("%02x", buffer[0]) + " " + new String(buffer, 0, 1, "CP1251"));
                        continue;
                    }
                    // The pause lets the rest of the header arrive, because read may return fewer
                    // bytes than asked for.
                    Thread.sleep(50);

                    // читаем заголовок
                    bytes += inStream.read(buffer, bytes, 5);

                    // All six header bytes must spell "DIAGID"; otherwise the bytes just read are
                    // dropped and scanning restarts.
                    if ((buffer[1] == 'I') && (buffer[2] == 'A') && (buffer[3] == 'G') && (buffer[4] == 'I') && (buffer[5] == 'D')) {
                        currentTimestamp = System.currentTimeMillis();
                        // ожидаем или наличия данных до простоя, пока буфер не полон
                        do {
                            if (inStream.available() > 0) {
                                bytes += inStream.read(buffer, bytes, Math.min(inStream.available(), buffer.length - bytes));
                                currentTimestamp = System.currentTimeMillis();
                            }
                        }
                        while (System.currentTimeMillis() - currentTimestamp <= 500 && bytes < buffer.length && !callback.isCancelled());
                        frame = new byte[bytes];
                        System.arraycopy(buffer, 0, frame, 0, bytes);

                        // очищаем входной поток
                        while (inStream.available() > 0 && !callback.isCancelled()) {
                            // Leftover bytes are read over the buffer start and thrown away, so
                            // they cannot be taken as the next reply.
                            bytes += inStream.read(buffer, 0, Math.min(inStream.available(), buffer.length));
                        }

                        buffer = new byte[8192];

                        request.setResult(Request.Result.ok);
                        callback.onFrame(ProtocolWorker.RESULT_OK, frame);
                    } else { //диагностический заголовок не обнаружен
                        Log.e(TAG, "not diagid: " + new String(buffer, 0, 6, "CP1251"));
                        continue;
                    }
                } else { //не диагностические данные
                    bytes += inStream.read(buffer, bytes, 1);
                    // Other replies start with 'R', followed by a 2-byte little-endian data length
                    // and a 2-byte checksum, so a whole frame is the length plus 5 bytes.
                    if (buffer[0] != 'R') {
                        Log.e(TAG, "not stx: " + String.format("%02x", buffer[0]) + " " + new String(buffer, 0, 1, "CP1251"));
                        continue;
                    }
                    // Same pause as for diagnostics, so the length and checksum bytes are likely
                    // there for the short reads below.
                    Thread.sleep(50);
                    // читаем длину данных в байтах
                    bytes += inStream.read(buffer, bytes, 2);
                    ByteBuffer bb = ByteBuffer.allocate(2);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(buffer[1]);
                    bb.put(buffer[2]);
                    // E.g. length bytes 0x10, 0x00 give 16, so 21 bytes are expected in all. The
                    // cap below works on the unsigned value, so frameLength ends between 0 and
                    // 16384 even when the bytes form a negative short.
                    frameLength = bb.getShort(0);

                    // читаем контрольную сумму
                    bytes += inStream.read(buffer, bytes, 2);

                    //Проверка максимальной длины фрейма
                    if ((0xFFFF & frameLength) > 1024 * 16)
                        frameLength = 1024 * 16;

                    // TODO проверка CRC
                    // выделяем память под фрейм целиком
                    if (frameLength + 5 > buffer.length) {
                        // The larger array keeps the five bytes already read and stays the buffer
                        // for later frames.
                        frame = new byte[frameLength + 5];
                        System.arraycopy(buffer, 0, frame, 0, bytes);
                        buffer = frame;
                    }
                    // читаем данные
                    if (frameLength > 0) {
                        // read returns what is available, possibly less than frameLength; the loop
                        // below fetches the rest.
                        bytes += inStream.read(buffer, bytes, frameLength);
                    }
                    // и проверяем полноту чтения
                    // пока не получим длину фрейма
                    // пока не завершим работу
                    while ((bytes < frameLength + 5) && !callback.isCancelled()) {
                        // проверяем таймаут
                        if (System.currentTimeMillis() - request.getSentTimestamp() > request.getTimeout()) {
                            // пустой фрейм = таймаут
                            request.setResult(Request.Result.timeout);
                            // The partial frame is dropped: the check after the loop fails, so
                            // onFrame is called only once for this request.
                            callback.onFrame(ProtocolWorker.RESULT_TIMEOUT, new byte[0]);
                            break;
                        } else {
                            // читаем данные из входного потока
                            if (inStream.available() > 0) {
                                // Asks only for the bytes still missing, so bytes of a later reply
                                // are not pulled into this frame.
                                bytes += inStream.read(buffer, bytes, frameLength + 5 - bytes);
                            } else {
                                Thread.sleep(1);
                            }
                        }
                    }
                    // вызываем callback если фрейм прочитан целиком
                    if (bytes >= frameLength + 5) {
                        frame = new byte[bytes];
                        System.arraycopy(buffer, 0, frame, 0, bytes);
                        // The frame includes the 5 header bytes; e.g. a frame with 16 data bytes
                        // is passed on as a 21-byte array.
                        request.setResult(Request.Result.ok);
                        callback.onFrame(ProtocolWorker.RESULT_OK, frame);
                    }
                }
            }
        }
    }
}
