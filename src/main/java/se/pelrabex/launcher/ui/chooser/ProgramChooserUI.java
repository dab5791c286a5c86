/*
 * Shows a modal dialog with program tiles in a two-column grid and returns the tile the user
 * clicked, or null if the window is closed. With more than one group, a combo box picks the group,
 * and each change rebuilds the grid for the new group. The grid sorts the programs and sets the
 * showMore flag on each one before its tile is built. A tile reads that flag to choose a logo-only
 * layout or a detailed layout. Each tile's MouseStateTracker drives both its translucent highlight
 * and the click callback, which stores the choice and closes the dialog.
 */
package se.pelrabex.launcher.ui.chooser;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.launcher.Environment;
import se.pelrabex.launcher.ui.BackgroundPanel;

public class ProgramChooserUI extends JDialog {
    /**
     * The dialog is modal, so setVisible(true) blocks until onClick hides it or the window is
     * closed. The result is read only after that.
     */
    public static SelectableProgram choose(List<ProgramGroup> groups) {
        ProgramChooserUI ui = new ProgramChooserUI(groups);
        ui.setVisible(true);
        return ui.getSelectedProgram();
    }

    /**
     * Written only by onClick; stays null if the user closes the window instead of clicking a
     * tile.
     */
    private SelectableProgram selectedProgram;

    private ProgramChooserUI(List<ProgramGroup> groups) {
        // There is no owner frame, and modal is true, which is what makes setVisible block in
        // choose.
        super((JFrame) null, true);
        setSize(640, 480);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Acme Launcher");
        setLayout(new BorderLayout());

        add(new ChooserPanel(groups, this::onClick), BorderLayout.CENTER);
    }

    /**
     * Hiding the dialog is what releases the blocked setVisible call in choose, which then reads
     * the value stored just before.
     */
    private void onClick(SelectableProgram program) {
        selectedProgram = program;
        setVisible(false);
        dispose();
    }

    private SelectableProgram getSelectedProgram() {
        return selectedProgram;
    }

    private static class ChooserPanel extends BackgroundPanel {
        private final JScrollPane center = new JScrollPane();
        private final List<ProgramGroup> groups;
        private final Consumer<SelectableProgram> onClick;
        private final JComboBox<ProgramGroup> customerComboBox = new JComboBox<>();

        public ChooserPanel(List<ProgramGroup> groups, Consumer<SelectableProgram> onClick) {
            this.groups = groups;
            this.onClick = onClick;
            initLayout();
        }

        private void initLayout() {
            DefaultComboBoxModel<ProgramGroup> programGroupModel = new DefaultComboBoxModel<>();
            groups.forEach(programGroupModel::addElement);
            customerComboBox.setModel(programGroupModel);
            // ProgramGroup has no toString, so this renderer is what puts the group name into the
            // combo box and its dropdown.
            customerComboBox.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof ProgramGroup) {
                        label.setText(((ProgramGroup) value).getName());
                    }
                    return label;
                }
            });
            // A selection change fires a DESELECTED event for the old group and then a SELECTED
            // event for the new one. Both carry a ProgramGroup, so the grid is rebuilt twice, and
            // the new group is what stays shown.
            customerComboBox.addItemListener(this::onCustomerChanged);

            center.setOpaque(false);
            center.getViewport().setOpaque(false);
            center.setBorder(null);
            // Sets scrolling to 10 pixels per arrow step and 100 per page step.
            center.getVerticalScrollBar().setUnitIncrement(10);
            center.getVerticalScrollBar().setBlockIncrement(100);

            setLayout(new MigLayout("fill,wrap 1", "", ""));
            // The coloured band is shown only outside production, docked above everything else.
            if (!Environment.isProduction()) {
                add(getEnvironmentWarningBand(), "dock north");
            }
            // With a single group the combo box is left out, and that group is shown directly.
            if (groups.size() > 1) {
                add(customerComboBox, "shrink 1");
            }
            add(center, "grow,push");

            // DefaultComboBoxModel selects its first added element, so this shows the first group.
            // groups must not be empty, because a null selection fails in setSelectedProgramGroup.
            setSelectedProgramGroup((ProgramGroup) customerComboBox.getSelectedItem());
        }

        /**
         * The band's text is the environment constant's name, and its colours come from that
         * environment.
         */
        private JComponent getEnvironmentWarningBand() {
            Environment env = Environment.getEnvironment();
            JLabel label = new JLabel(env.name());
            label.setOpaque(true);
            label.setForeground(env.getForegroundColor());
            label.setBackground(env.getBackgroundColor());
            label.setHorizontalAlignment(JLabel.CENTER);
            return label;
        }

        private void onCustomerChanged(ItemEvent e) {
            if (e.getItem() instanceof ProgramGroup) {
                setSelectedProgramGroup((ProgramGroup) e.getItem());
            }
        }

        /**
         * Builds a new grid view on each call and replaces the viewport content. The grid sits
         * inside a filling MigLayout panel with a "center" constraint, so it stays centred when
         * the viewport is larger than the grid.
         */
        private void setSelectedProgramGroup(ProgramGroup group) {
            JPanel fillSpace = new JPanel();
            fillSpace.setOpaque(false);
            fillSpace.setLayout(new MigLayout("fill"));
            fillSpace.add(new ProgramGridView(group.getPrograms(), onClick), "center");
            center.setViewportView(fillSpace);
            revalidate();
        }
    }

    private static class ProgramGridView extends JPanel {
        private final List<SelectableProgram> programs;
        private final Consumer<SelectableProgram> onClick;

        public ProgramGridView(Collection<SelectableProgram> programs, Consumer<SelectableProgram> onClick) {
            // updateLayout runs before initLayout because it sorts the programs and sets the
            // showMore flags that ProgramView reads.
            this.programs = updateLayout(programs);
            this.onClick = onClick;
            initLayout();
        }

        private void initLayout() {
            setOpaque(false);
            int columnCount = 2;
            // Rows are the program count divided by two, rounded up; for example, 5 programs give
            // ceil(2.5) = 3 rows of 2 columns.
            GridLayout layout = new GridLayout((int) Math.ceil((float) programs.size() / columnCount), columnCount);
            int gap = 45;
            layout.setHgap(gap);
            layout.setVgap(gap);
            setLayout(layout);

            // Holds the widest logo in each column. Even indexes fall in column 0 and odd indexes
            // in column 1, so logos 120, 200 and 150 wide give [150, 200].
            int[] maxWidth = new int[columnCount];

            for (int i = 0; i < programs.size(); i++) {
                SelectableProgram program = programs.get(i);
                int width = program.getLogo().getWidth(null);
                int idx = i % columnCount;
                maxWidth[idx] = Math.max(maxWidth[idx], width);
            }

            for (int i = 0; i < programs.size(); i++) {
                SelectableProgram program = programs.get(i);
                add(new ProgramView(program, maxWidth[i % columnCount], onClick), "center,growx");
            }
        }

        // Sorts by product and shows details for products that occur more than once
        private List<SelectableProgram> updateLayout(Collection<SelectableProgram> source) {
            List<SelectableProgram> updated = new ArrayList<>(source);
            // List.sort is stable, so programs with the same product keep their order from the
            // source collection.
            updated.sort(Comparator.comparing(SelectableProgram::getProduct));

            Function<String, Long> counter = product -> source.stream().filter(p -> p.getProduct().equals(product)).count();

            // Counts are taken once per distinct product; for example, modeling-tool,
            // modeling-tool and lite give {modeling-tool=2, lite=1}.
            Map<String, Long> productCount = source.stream().map(SelectableProgram::getProduct)
                    .distinct()
                    .collect(Collectors.toMap(Function.identity(), counter::apply));

            // This changes the shared SelectableProgram objects, so the flag reflects the group
            // most recently shown in which each program appears.
            updated.stream().forEach(program -> program.setShowMore(productCount.get(program.getProduct()) > 1L));

            return updated;
        }
    }

    private static class ProgramView extends JPanel {
        private final MouseStateTracker mouseTracker;

        public ProgramView(SelectableProgram program, int maxWidth, Consumer<SelectableProgram> onClick) {
            setOpaque(false);
            JLabel logo = new JLabel(new ImageIcon(program.getLogo()));
            // Detailed layout, used when the product repeats: the logo on top, then the optional
            // product name, description and version. Otherwise only the logo and, for unknown
            // products, the name are shown, centred.
            if (program.isShowMore()) {
                setLayout(new MigLayout("insets 20, center, wrap 1, fillx", "", "[]10[]0[]"));
                add(logo, "aligny top");

                // Unknown products get a generic logo, so their name is added as text.
                if (program.isUnknown()) {
                    JLabel productLabel = new JLabel(capitalize(program.getProduct()));
                    productLabel.setFont(productLabel.getFont().deriveFont(Font.BOLD));
                    productLabel.setForeground(Color.WHITE);
                    add(productLabel);
                }

                // A null or blank license description adds no label.
                String description = program.getLicenseKey().getDescription();
                if (description != null && !description.isBlank()) {
                    // The html wrapper lets the label wrap its text, and the wmax constraint below
                    // keeps it no wider than the widest logo in this column.
                    JLabel descriptionLabel = new JLabel("<html>" + description + "</html>");
                    descriptionLabel.setVerticalTextPosition(SwingConstants.TOP);
                    descriptionLabel.setForeground(Color.WHITE);
                    add(descriptionLabel, "wmax " + maxWidth);
                }
                JLabel versionLabel = new JLabel("Version " + program.getVersion());
                versionLabel.setForeground(Color.WHITE);
                add(versionLabel);
            } else {
                setLayout(new MigLayout("insets 20, center, wrap 1, fill", "", ""));
                add(logo, "push,grow,center");

                if (program.isUnknown()) {
                    JLabel productLabel = new JLabel(capitalize(program.getProduct()));
                    productLabel.setFont(productLabel.getFont().deriveFont(Font.BOLD));
                    productLabel.setForeground(Color.WHITE);
                    add(productLabel, "center");
                }
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // The tracker registers itself as this panel's mouse listener, and its state sets the
            // highlight alpha in paintComponent.
            mouseTracker = new MouseStateTracker(this, () -> onClick.accept(program));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics so that antialiasing and the alpha composite do not
            // affect other painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Hover is brightest at 0.3, idle is 0.15 and pressed is dimmest at 0.1, so a press
            // shows as a darkening of the hovered tile.
            float alpha = 0f;
            switch (mouseTracker.getState()) {
                case OUT:
                    alpha = 0.15f;
                    break;
                case HOVER:
                    alpha = 0.3f;
                    break;
                case PRESSED:
                    alpha = 0.1f;
                    break;
                default:
                    break;
            }
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2.setColor(Color.WHITE);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 20, 20);
            g2.dispose();
        }

        /**
         * Splits on hyphens, drops words of two characters or fewer and capitalises the rest. For
         * example, "manual-maker" gives "Manual Maker" and "ab-tool" gives "Tool"; an empty name
         * gives "".
         */
        private static String capitalize(String name) {
            String[] words = name.split("-");
            return Stream.of(words)
                    .filter(s -> s.length() > 2)
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                    .collect(Collectors.joining(" "));
        }
    }

    private static class TextView extends JComponent {
        private final String text;

        public TextView(String text) {
            this.text = text;
            setOpaque(true);
        }
    }

    /**
     * Tracks whether the pointer is outside, over or pressing a component and repaints it on each
     * change. It runs the click action on release.
     */
    public static class MouseStateTracker extends MouseAdapter {
        public enum MouseState {
            OUT, HOVER, PRESSED
        }

        private final JComponent component;
        private final Runnable clickAction;
        /**
         * Starts as OUT, since no mouse event has arrived yet.
         */
        private MouseState state = MouseState.OUT;

        public MouseStateTracker(JComponent component, Runnable clickAction) {
            this.component = component;
            this.component.addMouseListener(this);
            this.clickAction = clickAction;
        }

        public MouseState getState() {
            return state;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            state = MouseState.PRESSED;
            component.repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // A release inside the component counts as a click and leaves the state at HOVER.
            // Dragging out before releasing returns the state to OUT without running the action.
            state = component.contains(e.getPoint()) ? MouseState.HOVER : MouseState.OUT;
            component.repaint();

            if (component.contains(e.getPoint())) {
                clickAction.run();
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            state = MouseState.HOVER;
            component.repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            state = MouseState.OUT;
            component.repaint();
        }
    }
}
