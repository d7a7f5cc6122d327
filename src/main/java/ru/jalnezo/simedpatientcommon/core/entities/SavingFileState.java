/*
 * Tracks a file being saved together with its FileState. The two-argument constructor takes
 * fileName from the File, so that File must not be null; fields no constructor sets start out
 * null.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.io.File;

public class SavingFileState {
    public File file;
    public File parentPath;
    public FileState state;
    public String fileName;
    public byte[] fileBytes;
    public String extension;

    public SavingFileState(File file, FileState state) {
        this.file = file;
        this.fileName = file.getName();
        this.state = state;
    }

    public SavingFileState(FileState state) {
        this.state = state;
    }

    public SavingFileState() {

    }


    public enum FileState {
        UNKNOWN,
        LOADING,
        LOADED,
        UNLOADED,
        UNAVAILABLE,
        FINISHED
    }
}
