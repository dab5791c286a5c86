/*
 * Lets the user pick one ProgramWithArguments from a stream through a modal dialog. The UI chooser
 * wraps each entry in a SelectableProgram, using showAsProduct as the product, and shows them all
 * in a single group. It then looks the picked wrapper back up to return the matching entry, or
 * null when the dialog closes without a pick.
 */
package se.pelrabex.launcher.ui.chooser;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.launcher.store.program.ProgramWithArguments;

public abstract class ProgramChooser {
    public static ProgramChooser createUIChooser() {
        return new UIChooser();
    }

    public abstract ProgramWithArguments choose(Stream<ProgramWithArguments> programs);

    private static class UIChooser extends ProgramChooser {
        @Override
        public ProgramWithArguments choose(Stream<ProgramWithArguments> programs) {
            Map<SelectableProgram, ProgramWithArguments> map = create(programs);
            ProgramGroup group = new ProgramGroup("From user", map.keySet());
            SelectableProgram program = ProgramChooserUI.choose(List.of(group));
            // SelectableProgram does not override equals, so this lookup works by identity; it
            // succeeds because the dialog hands back the same key instance that was put in the
            // group.
            return program != null ? map.get(program) : null;
        }

        private static Map<SelectableProgram, ProgramWithArguments> create(Stream<ProgramWithArguments> programs) {
            // Each key is a new instance compared by identity, so Collectors.toMap never sees a
            // duplicate key here, even when two entries share product, version and license key.
            return programs.collect(Collectors.toMap(program -> new SelectableProgram(program.showAsProduct, program.program.getVersion(), program.program.getLicenseKey()), Function.identity()));
        }
    }
}
