/*
 * Starts the chooser dialog by hand with fixed and random sample data, so its layouts can be
 * checked by eye. Several groups each cover one display case: a plain set of known products, one
 * with an unknown product, a long random list, a product that appears twice, and a two-program
 * set. Passing "single" as the first argument shows only the first group, so the group combo box
 * is hidden.
 */
package se.pelrabex.launcher.ui.chooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import se.pelrabex.launcher.Main;
import se.pelrabex.launcher.license.LicenseKey;

class ProgramChooserTest {
    public static void main(String[] args) {
        // Called before any Swing component is created, so the dialog is built with whatever look
        // and feel this sets.
        Main.installLAF();

        List<LicenseKey> licenseKeys = List.of(
                new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel"),
                new LicenseKey("0000-0000-0000-0000-02", "Acme Corp: Olle med servrar"),
                new LicenseKey("0000-0000-0000-0000-03", "Acme Corp: Karl med servrar"),
                new LicenseKey("0000-0000-0000-0000-04", "Acme Corp: Lisas med servrar"),
                new LicenseKey("0000-0000-0000-0000-05", "Acme Corp: Karins med servrar"),
                new LicenseKey("0000-0000-0000-0000-06", "Partner Inc: Utan servrar")
        );

        List<String> products = List.of("modeling-tool", "lite", "slas", "manual-maker");
        List<String> versions = List.of("1.0", "2.0", "3.0", "4.0");

        List<SelectableProgram> longListOfPrograms = new ArrayList<>();
        // Seeded from the clock, so the "Lots and lots" group holds different programs on each
        // run.
        Random random = new Random(System.currentTimeMillis());
        for (LicenseKey lic : licenseKeys) {
            // Gives 0 to 4 programs per license key, so across the six keys the random group holds
            // between 0 and 24 entries.
            int n = random.nextInt(5);
            for (int i = 0; i < n; i++) {
                // The product pool includes "manual-maker", which is not a known product, so the
                // random group also shows the generic logo with a product label.
                String product = products.get(random.nextInt(products.size()));
                String version = versions.get(random.nextInt(versions.size()));
                longListOfPrograms.add(new SelectableProgram(product, version, lic));
            }
        }

        // In "Acme+extra mt", modeling-tool appears twice, so both of those entries show the
        // detail layout with description and version, while lite and slas stay logo-only.
        List<ProgramGroup> groups = List.of(
                new ProgramGroup("Acme", List.of(
                        new SelectableProgram("modeling-tool", "5.4.1", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("lite", "5.4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("slas", "4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel"))
                )),
                new ProgramGroup("Acme+unknown", List.of(
                        new SelectableProgram("modeling-tool", "5.4.1", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("lite", "5.4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("slas", "4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("manual-maker", "4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel"))
                )),
                new ProgramGroup("Lots and lots", longListOfPrograms),
                new ProgramGroup("Acme+extra mt", List.of(
                        new SelectableProgram("modeling-tool", "5.4.1", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("modeling-tool", "5.3.1", new LicenseKey("0000-0000-0000-0000-06", "Partner inc: Utan servrar")),
                        new SelectableProgram("lite", "5.4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("slas", "4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel"))
                )),
                new ProgramGroup("Normal user", List.of(
                        new SelectableProgram("modeling-tool", "5.4.1", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel")),
                        new SelectableProgram("lite", "5.4.0", new LicenseKey("0000-0000-0000-0000-01", "Acme Corp: Acmes licensnyckel"))
                ))
        );

        // Any first argument other than "single", or no argument, shows every group.
        boolean single = args.length > 0 ? args[0].equals("single") : false;

        // The selected program is ignored; only the dialog's behaviour is of interest here.
        ProgramChooserUI.choose(single ? List.of(groups.get(0)) : groups);
    }
}
