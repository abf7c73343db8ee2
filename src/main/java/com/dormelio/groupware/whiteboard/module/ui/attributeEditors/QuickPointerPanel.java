/*
 * Shows one toggle button for each pointer image name from PointerImageAttribute.getPointerNames,
 * plus an undisplayed "no pointer" button, for quick PointerImageAttribute attributes. As in the
 * colour panel, attributes are counted by name, and the panel is enabled and visible only while
 * exactly one name is present. evaluateAttributes selects the button whose name matches the image
 * name that all attributes share. A click sets haveChanges and fires a tab-properties change, and
 * applyChanges then writes the chosen name into every attribute. Each ImageButton paints its image
 * itself: a still image normally, and animated frames while the mouse hovers over a multi-frame
 * image. The nested Animation class drives this by repainting the button.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.groupware.whiteboard.ButtonBehaviour;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.AttributeEditorInterface;
import com.dormelio.groupware.whiteboard.attributes.PointerImageAttribute;
import com.dormelio.groupware.whiteboard.module.ui.menu.QuickEditorInterface;
import com.dormelio.groupware.whiteboard.module.ui.menu.ToolPropertiesPanel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.image.gif.AnimationFrame;
import com.dormelio.util.image.gif.AnimationInstance;
import com.dormelio.util.image.gif.ImageObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class QuickPointerPanel
        extends AbstractToolEditorUI
        implements QuickEditorInterface
{
    /**
     * Images are clamped to this size and centred within it.
     */
    private static final Dimension BUTTON_SIZE = new Dimension(32, 32);
    /**
     * Not read anywhere in this class.
     */
    private static final double ROWS = 1;
////////////////////////////////////////////////////////////

    private JPanel buttonPanel = new JPanel();
    /**
     * Shared by every named image button; the no-pointer button has no action.
     */
    private Action buttonAction = new AbstractAction()
    {
        // evaluate the current selection if the button push is valid
        public void actionPerformed(ActionEvent e)
        {
            haveChanges = true;

            buttonAction(e);
        }
    };
    /**
     * Added to the group but not to buttonPanel, so it is never displayed; selecting it means "no
     * single pointer" and blocks applyChanges.
     */
    private ImageButton noPointerButton = null;
    private ImageButton selectedButton = null;
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Maps a pointer name to its button; evaluateAttributes looks up each attribute's image name
     * here.
     */
    private HashMap buttonsByName;
    /**
     * Maps an attribute name to a RefCount of attributes carrying that name.
     */
    private HashMap pointerSources;
    private LinkedList attributes;
    private boolean enabled = false;
    private boolean evaluating = false;
    boolean haveChanges = false;
    private WhiteboardContext context;

    ////////////////////////////////////////////////////////////

    public QuickPointerPanel(WhiteboardContext context)
    {
        super();
        // The context must be set before jbInit, because makeButtons calls getButtonBehaviour on
        // it. A null context makes makeButtons throw, and the catch below only logs it.
        this.context = context;

        buttonsByName = new HashMap();
        pointerSources = new HashMap();
        attributes = new LinkedList();

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex, true);
        }
    }

    ////////////////////////////////////////////////////////////

    void jbInit() throws Exception
    {
        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.NORTH);
        // GridBagLayout with default constraints places the buttons side by side in a single row.
        buttonPanel.setLayout(new GridBagLayout());
        makeButtons();
    }

    ////////////////////////////////////////////////////////////

    public AttributeEditorInterface newInstance()
    {
        QuickPointerPanel ui = new QuickPointerPanel(context);
        // The constructor has already stored this context, so setContext only assigns it again.
        ui.setContext(context);
        return ui;
    }

    ////////////////////////////////////////////////////////////

    private void makeButtons()
    {
        ImageButton button;
        StringTokenizer tokens;

        // make the empty button
        noPointerButton = new ImageButton(this, null, null);
        // Each button gets the normal border behaviour as soon as it is created.
        context.getButtonBehaviour().setButtonBehaviour(noPointerButton,
                ButtonBehaviour.normalBorder,
                false);

        // make the image buttons
        tokens = PointerImageAttribute.getPointerNames();

        while (tokens.hasMoreTokens())
        {
            String pointerName = tokens.nextToken();

            button = new ImageButton(this, buttonAction, pointerName);
            buttonPanel.add(button);
            buttonGroup.add(button);
            context.getButtonBehaviour().setButtonBehaviour(button,
                    ButtonBehaviour.normalBorder,
                    false);

            // A repeated pointer name would replace the earlier button here, while both stay in
            // the panel.
            buttonsByName.put(pointerName, button);
        }

        // It is added last, after every named button.
        buttonGroup.add(noPointerButton);
        // Buttons start disabled until exactly one pointer source is present.
        enableButtons(false);
    }

    ////////////////////////////////////////////////////////////
    /** Enable or disable all buttons in the button group */

    private void enableButtons(boolean enable)
    {
        Enumeration enumeration = buttonGroup.getElements();

        while (enumeration.hasMoreElements())
        {
            AbstractButton button = (AbstractButton) enumeration.nextElement();
            if (button.isEnabled() != enable)
                button.setEnabled(enable);
        }
    }

    ////////////////////////////////////////////////////////////

    final void buttonAction(ActionEvent e)
    {
        ButtonBehaviour.showBehaviours(buttonGroup);
        // Only buttons built with buttonAction, which are all ImageButtons, reach this cast.
        ImageButton trackbutton = (ImageButton) e.getSource();
        selectedButton = trackbutton;
        // Selections made inside evaluateAttributes are not reported as changes.
        if (selectedButton.isSelected() && !evaluating)
        {
            fireTabPropertiesChange(this);
        }
    }


    ////////////////////////////////////////////////////////////

    public void addQuickAttribute(AbstractAttribute attribute, ToolPropertiesPanel panel)
    {
        if (!attribute.isQuickAttribute())
            return;

        // Only quick pointer-image attributes are tracked; all others are ignored.
        if (attribute instanceof PointerImageAttribute)
        {
            String attributeGroup = attribute.getName();
            QuickEditorInterface.RefCount refCount;

            // Same-named attributes share one counter. A second distinct name makes
            // validateQuickVisibility hide the panel.
            refCount = (QuickEditorInterface.RefCount) pointerSources.get(attributeGroup);

            if (refCount == null)
            {
                refCount = new QuickEditorInterface.RefCount();
                pointerSources.put(attributeGroup, refCount);
            }
            refCount.addRef();

            attributes.add(attribute);
            validateQuickVisibility();

            evaluateAttributes();
        }
    }

    ////////////////////////////////////////////////////////////

    public void removeQuickAttribute(AbstractAttribute attribute)
    {
        if (!attribute.isQuickAttribute())
            return;

        if (attribute instanceof PointerImageAttribute)
        {
            String attributeGroup = attribute.getName();
            QuickEditorInterface.RefCount refCount;

            refCount = (QuickEditorInterface.RefCount) pointerSources.get(attributeGroup);

            // A name that was never counted leaves both the map and the list unchanged.
            if (refCount == null)
                return;

            refCount.removeRef();

            if (refCount.isEmpty())
                pointerSources.remove(attributeGroup);
            // Visibility is refreshed through evaluateAttributes, which calls
            // validateQuickVisibility first.
            attributes.remove(attribute);
            evaluateAttributes();
        }
    }

    ////////////////////////////////////////////////////////////

    public void validateQuickVisibility()
    {
        // Exactly one distinct name enables and shows the panel; zero or several hide it.
        enabled = (pointerSources.size() == 1);
        enableButtons(enabled);
        setVisible(enabled);
    }

    ////////////////////////////////////////////////////////////
    /** Set the global whiteboard context */

    public void setContext(WhiteboardContext context)
    {
        this.context = context;
    }

    ////////////////////////////////////////////////////////////

    public void addAttribute(AbstractAttribute attribute)
    {
        addQuickAttribute(attribute, null);
    }

    ////////////////////////////////////////////////////////////

    public boolean removeAttribute(AbstractAttribute attribute)
    {
        removeQuickAttribute(attribute);
        // True once every pointer source has been removed.
        return pointerSources.size() == 0;
    }

    ////////////////////////////////////////////////////////////

    public void applyChanges()
    {
        // No write happens while the no-pointer button is selected, or when nothing has been
        // clicked since the last apply.
        if ((noPointerButton.isSelected()) || (!haveChanges))
            return;

        haveChanges = false;
        Iterator iter = attributes.iterator();

        while (iter.hasNext())
        {
            PointerImageAttribute attribute = (PointerImageAttribute) iter.next();
            // Every attribute receives the same name, the one from the last clicked button.
            String pointerName = selectedButton.getButtonName();
            attribute.setPointerImageName(pointerName);
        }
        // Fired only after all attributes have been updated.
        fireEvaluate(this);
    }

    ////////////////////////////////////////////////////////////

    public void evaluateAttributes()
    {
        AbstractButton button = null;
        // This local hides the selectedButton field, so evaluation does not change the button that
        // applyChanges writes from.
        AbstractButton selectedButton = null;

        evaluating = true;
        int buttonCount = 0;
        Iterator iter;
        PointerImageAttribute attribute;

        // Refreshes visibility before deciding which button to select.
        validateQuickVisibility();
        iter = attributes.iterator();
        if (isEnabled())
        {
            while (iter.hasNext())
            {
                attribute = (PointerImageAttribute) iter.next();
                // An image name with no button yields null.
                button = (AbstractButton) buttonsByName.get(attribute.getImageName());
                // Counts changes in the matched button: names A, A, B give 1, 1, then 2 at B,
                // which stops the loop. An unknown first name leaves null equal to null, so the
                // count stays 0.
                if (button != selectedButton)
                {
                    buttonCount++;
                    selectedButton = button;
                    if (buttonCount > 1)
                        break;
                }
            }
        }

        // Exactly one known, shared name selects its button. Otherwise the no-pointer button is
        // selected.
        if ((buttonCount == 1) && (selectedButton != null))
        {
            if (!buttonGroup.isSelected(selectedButton.getModel()))
                buttonGroup.setSelected(selectedButton.getModel(), true);
        }
        else
        {
            if (!buttonGroup.isSelected(noPointerButton.getModel()))
                buttonGroup.setSelected(noPointerButton.getModel(), true);
        }

        ButtonBehaviour.showBehaviours(buttonGroup);
        // Cleared at the end so that later user clicks fire change events again.
        evaluating = false;
    }

    ////////////////////////////////////////////////////////////

    public boolean isApplyValid()
    {
        return true;
    }

    ////////////////////////////////////////////////////////////

    public String getTabName()
    {
        return "QuickPointer";
    }

    ////////////////////////////////////////////////////////////

    public String getDisplayName()
    {
        return "QuickPointer";
    }

////////////////////////////////////////////////////////////

    static class ImageButton
            extends JToggleButton
    {
        private ImageObject imageObject;
        private String pointerName;
        /**
         * The rectangle inside the button where the image is drawn. It is all zero for a button
         * without an image object.
         */
        private int x, y, width, height;
        /**
         * Created only when an image object exists; paint draws nothing extra while this is null.
         */
        private AnimationInstance animationInstance;
        /**
         * The still image drawn when the button is not animating.
         */
        private ImageIcon buttonImage;
        private boolean waiting;
        /**
         * Reset to 0 each time the mouse enters the button.
         */
        int frameIndex;
        private long animationTime;
        /**
         * True only for images with more than one frame.
         */
        private boolean canAnimate;
        /**
         * Set and cleared by the hover listener; animation runs only while this is true.
         */
        boolean hovering;
        private MouseAdapter hoverListener;
        private final QuickPointerPanel owner;

        public ImageButton(QuickPointerPanel owner, Action buttonAction, String pointerName)
        {
            super();
            this.owner = owner;
            imageObject = null;
            x = y = width = height = 0;
            animationInstance = null;
            buttonImage = null;
            waiting = false;
            frameIndex = 0;
            canAnimate = false;
            hovering = false;

            // Entering the button restarts the frame index and repaints; leaving it repaints,
            // which restores the still image.
            hoverListener = new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    hovering = true;
                    frameIndex = 0;
                    repaint();
                }

                public void mouseExited(MouseEvent e)
                {
                    hovering = false;
                    repaint();
                }

            };

            addActionListener(buttonAction);
            this.pointerName = pointerName;

            addMouseListener(hoverListener);

            // The no-pointer button has a null name, so it gets no images and paints as a plain
            // toggle.
            if (pointerName != null)
            {
                // If this returns null, no animation instance is created, so paint draws no image
                // even when buttonImage is loaded.
                imageObject = PointerImageAttribute.getPointerImage(pointerName).getAnimatedButtonImageObject();
                if (imageObject != null)
                {
                    setPreferredSize(new Dimension(width, height));
                    // Clamping and centring example: a 24x40 image gives width 24, height 32, x =
                    // 4, y = 0.
                    width = Math.min(BUTTON_SIZE.width - 0, imageObject.getWidth());
                    height = Math.min(BUTTON_SIZE.height - 0, imageObject.getHeight());
                    x = (BUTTON_SIZE.width - width) / 2;
                    y = (BUTTON_SIZE.height - height) / 2;
                    if (imageObject.getFrameCount() > 1)
                        canAnimate = true;
                    // The animation is created even for single-frame images; paint uses it only
                    // when canAnimate and hovering are both true.
                    animationInstance = new Animation(this, imageObject);
                }
                buttonImage = PointerImageAttribute.getPointerImage(pointerName).getButtonImage();
            }

            // The standard icons are cleared because paint draws the image directly.
            this.setSelectedIcon(null);
            this.setIcon(null);
            this.setDisabledIcon(null);

            // Replaces the preferred size set earlier, so every button is 32x32.
            setPreferredSize(BUTTON_SIZE);
            setMinimumSize(BUTTON_SIZE);
            // On the Aqua look and feel, asks for the toolbar-style button appearance.
            if (Platform.getLAF() == Platform.LAF_AQUA)
                this.putClientProperty("JButton.buttonType", "toolbar");
            frameIndex = 0;
        }

        ////////////////////////////////////////////////////////////

        public void paint(Graphics g)
        {
            // The button background and border are painted first, so the image appears on top.
            super.paint(g);

            if (animationInstance != null)
            {
                if (isSelected())
                    g.setColor(Color.black);
                // Draws the current animation frame while the mouse hovers over a multi-frame
                // image, and the still image otherwise.
                if (canAnimate && hovering)
                {
                    Image img = animationInstance.getAnimationFrame(imageObject).getImage();
                    g.drawImage(img, x, y, width, height, null);
                    // Tells the animation instance that this frame has been rendered.
                    animationInstance.imageRendered(imageObject);
                }
                else
                    g.drawImage(buttonImage.getImage(), x, y, width, height, null);
            }
        }

        ////////////////////////////////////////////////////////////

        public void flush()
        {
            // Requires an image object; for the no-pointer button imageObject is null.
            imageObject.flush();
        }

        ////////////////////////////////////////////////////////////

        public String getButtonName()
        {
            // Null for the no-pointer button.
            return pointerName;
        }

        ////////////////////////////////////////////////////////////

        static class Animation
                extends AnimationInstance
        {
            /**
             * The button this animation repaints and whose state it reads.
             */
            private final ImageButton imageButton;

            ////////////////////////////////////////////////////////////

            Animation(ImageButton imageButton, ImageObject imageObject)
            {
                super(imageObject);
                this.imageButton = imageButton;
            }

            ////////////////////////////////////////////////////////////

            protected boolean canAnimate()
            {
                // Animation runs only under the same condition that makes paint draw animated
                // frames.
                return imageButton.canAnimate && imageButton.hovering;
            }

            ////////////////////////////////////////////////////////////

            protected void animate(int xOffset, int yOffset, int width, int height)
            {
                // The offsets and size are ignored; the whole button is repainted, and paint then
                // fetches the current frame.
                imageButton.repaint();
            }

            ////////////////////////////////////////////////////////////

            protected AnimationFrame getFrame()
            {
                // Returns the current frame of the button's own animation instance for its image
                // object.
                return imageButton.animationInstance.getAnimationFrame(imageButton.imageObject);
            }
        }
    }
}
