/*
 * Pairs a display name with a collection of programs. The collection is kept as given, not copied,
 * so later changes to it show through.
 */
package se.pelrabex.launcher.ui.chooser;

import java.util.Collection;

class ProgramGroup {
    private final String name;
    private final Collection<SelectableProgram> programs;

    public ProgramGroup(String name, Collection<SelectableProgram> programs) {
        this.name = name;
        this.programs = programs;
    }

    public String getName() {
        return name;
    }

    public Collection<SelectableProgram> getPrograms() {
        return programs;
    }
}
