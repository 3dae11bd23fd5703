// Stand-in, own code from the app's callers, for the VideoKit ffmpeg library's VideoKit (no
// registry serves it). The builder keeps the arguments in order, the output path last; execute()
// runs Debian's /usr/bin/ffmpeg on them and waits for it.
package processing.ffmpeg.videokit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoKit {

    public CommandBuilder createCommand() {
        return new CommandBuilder();
    }

    public static class CommandBuilder {
        private final List<String> arguments = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg"));
        private String outputPath;

        public CommandBuilder overwriteOutput() {
            return customCommand("-y");
        }

        public CommandBuilder inputPath(String path) {
            arguments.add("-i");
            arguments.add(path);
            return this;
        }

        /** The text's words, split on spaces, as arguments. */
        public CommandBuilder customCommand(String command) {
            arguments.addAll(Arrays.asList(command.trim().split(" +")));
            return this;
        }

        public CommandBuilder outputPath(String path) {
            outputPath = path;
            return this;
        }

        /** Allows ffmpeg's experimental codecs. */
        public CommandBuilder experimentalFlag() {
            return customCommand("-strict -2");
        }

        public Command build() {
            List<String> command = new ArrayList<>(arguments);
            command.add(outputPath);
            return new Command(command);
        }
    }

    public static class Command {
        private final List<String> command;

        Command(List<String> command) {
            this.command = command;
        }

        /** Runs ffmpeg and waits for it; returns its exit code, -1 when it could not be run. */
        public int execute() {
            try {
                return new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start().waitFor();
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
