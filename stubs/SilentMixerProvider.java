/*
 * A plain stand-in for the sound card, which these machines lack: a Java Sound mixer provider
 * (registered in META-INF/services) whose one mixer hands out a SourceDataLine and a Clip that
 * play what they are given silently, in real time.
 *
 * - The SourceDataLine is where the JDK's MIDI synthesizer (MicroEmulator's MIDI player) pushes
 *   its sound: a write takes as long as its frames last once the line's buffer is full.
 * - The Clip is what MicroEmulator's WAV player opens: its position moves with the clock while it
 *   runs, it loops as asked, and it sends its START and STOP line events (and OPEN and CLOSE).
 *
 * Other members do the least that their interfaces ask. The mixer's open lines are listed by
 * getSourceLines(), as on a real mixer.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "stand-in for the sound card", "1") {
    };
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(INFO)) {
            throw new IllegalArgumentException("no mixer " + info);
        }
        return MIXER;
    }

    /** Line events go out on one thread of their own, as Java Sound sends them. */
    private static final java.util.concurrent.ExecutorService EVENTS =
            java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "silent mixer events");
                    t.setDaemon(true);
                    return t;
                }
            });

    static final class SilentMixer implements Mixer {
        private final List<Line> open = new CopyOnWriteArrayList<Line>();

        private static final Line.Info[] SOURCES = {
            new DataLine.Info(SourceDataLine.class, (AudioFormat) null), new DataLine.Info(Clip.class, (AudioFormat) null)};

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return SOURCES.clone();
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            Class<?> c = info.getLineClass();
            return c == SourceDataLine.class || c == Clip.class || c == DataLine.class;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("not supported: " + info);
            }
            AudioFormat format = null;
            if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
                format = ((DataLine.Info) info).getFormats()[0];
            }
            if (format == null || format.getSampleRate() == AudioSystem.NOT_SPECIFIED) {
                format = new AudioFormat(44100, 16, 2, true, false);
            }
            return info.getLineClass() == Clip.class ? new SilentClip(this, format) : new Output(this, format);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return open.toArray(new Line[0]);
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("no synchronization");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /**
     * What both lines share: open state, listeners, and a frame position that runs with the clock
     * while the line is started. Positions are in frames; the clock counts from startedAt.
     */
    abstract static class SilentLine implements DataLine {
        final SilentMixer mixer;
        final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
        AudioFormat format;
        boolean open, running;
        long startedAt, baseFrames;
        /** Counts stops, flushes and closes, which end a blocked write. */
        int breaks;

        SilentLine(SilentMixer mixer, AudioFormat format) {
            this.mixer = mixer;
            this.format = format;
        }

        /** Frames played by the clock: baseFrames, plus the time since startedAt while running. */
        synchronized long clock() {
            if (!running) {
                return baseFrames;
            }
            return baseFrames + (long) ((System.nanoTime() - startedAt) * (double) format.getFrameRate() / 1e9);
        }

        void send(final LineEvent.Type type, long position) {
            final LineEvent event = new LineEvent(this, type, position);
            EVENTS.execute(new Runnable() {
                public void run() {
                    for (LineListener l : listeners) {
                        l.update(event);
                    }
                }
            });
        }

        void opened(AudioFormat format) {
            this.format = format;
            open = true;
            baseFrames = 0;
            mixer.open.add(this);
            send(LineEvent.Type.OPEN, 0);
        }

        public synchronized void start() {
            if (open && !running) {
                running = true;
                startedAt = System.nanoTime();
                send(LineEvent.Type.START, baseFrames);
                notifyAll();
            }
        }

        public synchronized void stop() {
            if (running) {
                baseFrames = clock();
                running = false;
                breaks++;
                send(LineEvent.Type.STOP, baseFrames);
                notifyAll();
            }
        }

        public void close() {
            synchronized (this) {
                if (!open) {
                    return;
                }
                stop();
                open = false;
                breaks++;
                mixer.open.remove(this);
                notifyAll();
            }
            send(LineEvent.Type.CLOSE, 0);
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(this instanceof Clip ? Clip.class : SourceDataLine.class, format);
        }

        public void open() throws LineUnavailableException {
            throw new IllegalArgumentException("open with a format or with data");
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }

    /**
     * The SourceDataLine: written frames wait in a buffer of bufferSize bytes that the clock empties,
     * so a writer that keeps it full writes in real time. When the clock has played all that was
     * written, it waits at that point for more.
     */
    static final class Output extends SilentLine implements SourceDataLine {
        private int bufferFrames;
        private long written;

        Output(SilentMixer mixer, AudioFormat format) {
            super(mixer, format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (!open) {
                bufferFrames = Math.max(1, bufferSize / format.getFrameSize());
                written = 0;
                opened(format);
            }
        }

        /** The clock, held at the last frame written. */
        synchronized long played() {
            long p = clock();
            if (p > written) {
                baseFrames = written;
                startedAt = System.nanoTime();
                return written;
            }
            return p;
        }

        /** Blocks while the buffer is full, until the clock frees room or a stop, flush or close. */
        public synchronized int write(byte[] b, int off, int len) {
            long want = len / format.getFrameSize(), done = 0;
            int at = breaks;
            while (done < want && open && at == breaks) {
                long room = bufferFrames - (written - played());
                if (room > 0) {
                    long n = Math.min(room, want - done);
                    written += n;
                    done += n;
                    continue;
                }
                try {
                    wait(running ? Math.max(1, (long) ((want - done) * 1000 / format.getFrameRate())) : 100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return (int) done * format.getFrameSize();
        }

        public synchronized int available() {
            return (int) (bufferFrames - (written - played())) * format.getFrameSize();
        }

        public synchronized void drain() {
            while (open && running && played() < written) {
                try {
                    wait(Math.max(1, (long) ((written - played()) * 1000 / format.getFrameRate())));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public synchronized void flush() {
            written = played();
            breaks++;
            notifyAll();
        }

        public synchronized int getBufferSize() {
            return bufferFrames * format.getFrameSize();
        }

        public long getLongFramePosition() {
            return played();
        }
    }

    /**
     * The Clip: holds its frames; while it runs, its position is where the clock has got to from
     * the frame it started at, over the loops still asked for. At its end it stops by itself and
     * sends STOP.
     */
    static final class SilentClip extends SilentLine implements Clip {
        private byte[] data = new byte[0];
        private int frames, from, loops, generation;
        /** The clock when the clip was at frame from. */
        private long base;

        SilentClip(SilentMixer mixer, AudioFormat format) {
            super(mixer, format);
        }

        public synchronized void open(AudioFormat format, byte[] data, int offset, int bufferSize)
                throws LineUnavailableException {
            if (open) {
                throw new IllegalStateException("already open");
            }
            this.data = java.util.Arrays.copyOfRange(data, offset, offset + bufferSize);
            frames = bufferSize / format.getFrameSize();
            from = 0;
            loops = 0;
            opened(format);
        }

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = stream.read(b)) > 0;) {
                bytes.write(b, 0, n);
            }
            open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
        }

        /** Frames from frame from to the end, over the loops still asked for. */
        private long length() {
            return loops < 0 ? Long.MAX_VALUE : frames - from + (long) loops * frames;
        }

        public synchronized long getLongFramePosition() {
            if (!running) {
                return from;
            }
            long p = clock() - base;
            return p >= length() ? frames : frames == 0 ? 0 : (from + p) % frames;
        }

        public synchronized void start() {
            if (open && !running) {
                if (from >= frames) {
                    from = 0;
                }
                super.start();
                watch();
            }
        }

        /** From here the clock counts from frame from; a thread ends the clip when it has run out. */
        private void watch() {
            base = clock();
            final int g = ++generation;
            notifyAll();
            if (length() == Long.MAX_VALUE) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    synchronized (SilentClip.this) {
                        long left;
                        while (g == generation && running && (left = base + length() - clock()) > 0) {
                            try {
                                SilentClip.this.wait(Math.max(1, (long) (left * 1000 / format.getFrameRate())));
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (g == generation && running) {
                            from = frames;
                            loops = 0;
                            SilentClip.super.stop();
                        }
                    }
                }
            }, "silent clip");
            t.setDaemon(true);
            t.start();
        }

        public synchronized void stop() {
            if (running) {
                from = (int) getLongFramePosition();
                loops = 0;
                generation++;
                super.stop();
            }
        }

        public synchronized void loop(int count) {
            if (running) {
                from = (int) getLongFramePosition();
            }
            loops = count;
            if (running) {
                watch();
            } else {
                start();
            }
        }

        public synchronized void setFramePosition(int position) {
            from = Math.max(0, Math.min(position, frames));
            if (running) {
                watch();
            }
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
        }

        public void setLoopPoints(int start, int end) {
            if (start != 0 || end != -1 && end != frames - 1) {
                throw new IllegalArgumentException("loops run over the whole clip");
            }
        }

        public synchronized void drain() {
            while (running && loops >= 0) {
                try {
                    wait(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void flush() {
        }

        public int available() {
            return 0;
        }

        public int getBufferSize() {
            return data.length;
        }

        public int getFrameLength() {
            return frames;
        }

        public long getMicrosecondLength() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }
    }
}
