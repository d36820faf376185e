package com.syvivel.oiiadekberjilbab;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of AudioItems with a few plain settings (flags, mode, options, extras). It is
 * written to and read from a private file by FileHandler, and built from resource arrays by
 * Expander.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public int flags;
    public int mode;
    public int options;
    public String extras;
    public final List<AudioItem> items = new ArrayList<>();

    public Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that a finished load read.
     */
    Playlist(FileHandler loaded, Context context)
    {
        this(loaded.id, loaded.name);
        flags = loaded.flags;
        mode = loaded.mode;
        options = loaded.options;
        extras = loaded.extras;
        items.addAll(loaded.items);
    }

    /**
     * Writes a playlist to a data stream, or loads one from a private file. The format: a magic
     * int and a version int, the save time, the playlist's fields, the item count and each item's
     * four strings. A string is a boolean telling whether it is present, then its UTF.
     */
    static class FileHandler
    {
        enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final int MAGIC = 0x504c5354;

        private static final int VERSION = 1;

        volatile State state = State.PENDING;

        /**
         * The save time: set by write, and read back by load.
         */
        long timestamp;

        private String id;
        private String name;
        private int flags;
        private int mode;
        private int options;
        private String extras;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * For a load.
         */
        FileHandler()
        {
        }

        /**
         * For writing the given playlist.
         */
        FileHandler(Playlist playlist)
        {
            id = playlist.id;
            name = playlist.name;
            flags = playlist.flags;
            mode = playlist.mode;
            options = playlist.options;
            extras = playlist.extras;
            items.addAll(playlist.items);
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            out.writeInt(flags);
            out.writeInt(mode);
            out.writeInt(options);
            writeString(out, extras);
            out.writeInt(items.size());
            for (AudioItem item : items)
            {
                writeString(out, item.file);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        /**
         * Reads the private file filename. A missing file throws FileNotFoundException, broken
         * data an IOException; a file without the format's header leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try
            {
                if (in.readInt() != MAGIC || in.readInt() != VERSION)
                {
                    state = State.FAILED;
                    return;
                }
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                flags = in.readInt();
                mode = in.readInt();
                options = in.readInt();
                extras = readString(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                    {
                        return;
                    }
                    items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                if (!isCancelled())
                {
                    state = State.DONE;
                }
            }
            finally
            {
                in.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException
        {
            out.writeBoolean(value != null);
            if (value != null)
            {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException
        {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * cancel stops the expansion between items.
     */
    static class Expander
    {
        enum State
        {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile State state = State.PENDING;

        int flags;
        int mode;
        int options;
        String extras;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                {
                    return this;
                }
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled())
            {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Returns null when no item was expanded.
         */
        Playlist build()
        {
            if (items.isEmpty())
            {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.options = options;
            playlist.extras = extras;
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
