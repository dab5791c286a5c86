/*
 * Pairs a Program with a fixed list of arguments and the product name to display for it. Instances
 * are built only through the two factory methods, and all fields are final.
 */
package se.pelrabex.launcher.store.program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A program together with its command line arguments and
 * the product name to show for it.
 */
public class ProgramWithArguments
{

    /**
     * Shows the program's own product name and passes no arguments.
     */
    public static ProgramWithArguments createWithNoArguments(Program program)
    {
        return new ProgramWithArguments(program, program.getProduct(), List.of());
    }

    /**
     * List.of throws NullPointerException for a null argument.
     */
    public static ProgramWithArguments createWithArguments(
        Program program, String showAsProduct, String argument)
    {
        return new ProgramWithArguments(
            program,
            showAsProduct,
            List.of(argument));
    }

    public final Program program;
    public final List<String> arguments;
    public final String showAsProduct;

    private ProgramWithArguments(
        Program program,
        String product,
        List<String> arguments)
    {
        this.program = program;
        this.showAsProduct = product;
        // The copy means later changes to the caller's list do not show through, and the wrapper
        // means the public field cannot be modified.
        this.arguments = Collections.unmodifiableList(new ArrayList<>(arguments));
    }
}
