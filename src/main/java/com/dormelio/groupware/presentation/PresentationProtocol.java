package com.dormelio.groupware.presentation;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.StringUtils;

/**
 * Protocol for focusing on a particular module so it's contents draw full
 * screen. Clients listen for the property FOCUSED_MODULE_PROPERTY to
 * determine which module should be full screen and activate themselves
 * accordingly.
 *
 */
public class PresentationProtocol extends JinxProtocolAdapter
{

    /**
     * Group property used to convey the name of the module that should
     * display it's content full screen. String name is empty for no modules
     * currently focused. Modules will listen for changes to this property
     * to determine when it should be active.
     */
    public static final String FOCUSED_MODULE_PROPERTY = "presentation.focusedModule"; // NOI18N

    /**
     * Encapsulates the Presentation mode state for the group.
     */
    public static class PresentationModeState
    {
        /**
         * Construct a presentation mode state for the original name of the
         * module
         *
         * @param   modName The name of the module to be set as the app level
         *          presentation module.
         */
        public PresentationModeState(String modName)
        {
            this.modName = modName;
        }


        /**
         * Decodes a state object from a jinx property value. This is
         * done in response to a property change event on the group.
         *
         * @param  state  The property "value" object
         *
         * @return  The state encoded by the object, null for a null value,
         *          or the static PRESENTATION_OFF object for an empty
         *          encoding.
         */
        public static PresentationModeState decode(Object state)
        {
            if (state == null)
            {
                return null;
            }

            // Identity check returns the shared constant. A decoded default value is not this
            // instance, so callers must compare states with equals, never ==.
            if (state == PresentationProtocol.PRESENTATION_OFF)
            {
                return PresentationProtocol.PRESENTATION_OFF;
            }
            else if (state instanceof String[])
            {
                String[] params = (String[])state;
                // An empty array also means presentation mode is off.
                if (params.length == 0)
                {
                    return PresentationProtocol.PRESENTATION_OFF;
                }
                else if (params.length == 1)
                {
                    // A one-element array is the only other accepted encoding. Longer arrays and
                    // any other type fall through to the exception.
                    return new PresentationModeState(params[0]);
                }
            }

            // if we're here, bad state string
            throw new IllegalArgumentException("Invalid state:" + // NOI18N
                    StringUtils.getStringValue(state));
        }


        /**
         * Encodes a state object as a jinx property value.
         *
         * @return  An object for the property value
         */
        public String[] encode()
        {
            // Always a one-element array. PRESENTATION_OFF encodes as {""}, which decodes to a new
            // state equal to PRESENTATION_OFF.
            return new String[] { modName };
        }


        /**
         * Returns the name of the module that is identified by this state
         * object.
         *
         * @return   The name of the module
         */
        public String getModuleName()
        {
            return modName;
        }


        /**
         * Returns a human readable string representation.
         *
         * @return   The display string
         */
        public String toString()
        {
            // A null name and an empty name both display as "none".
            if ((modName == null) || (modName.length() == 0))
            {
                return "none";
            }
            else
            {
                return "module=" + modName;
            }
        }


        /**
         * Compare for equality.
         *
         * @param   obj The object to compare
         *
         * @return  If equals
         */
        public boolean equals(final Object obj)
        {
            if (obj == null)
            {
                return false;
            }

            if (!(obj instanceof PresentationModeState))
            {
                return false;
            }

            PresentationModeState other = (PresentationModeState)obj;

            // Two null names count as equal. This matches hashCode returning 0 for null.
            if (modName == null)
            {
                return other.modName == null;
            }
            else
            {
                return modName.equals(other.modName);
            }
        }


        /**
         * Must stay consistent with equals: equal names give equal hashes.
         */
        public int hashCode()
        {
            return modName == null
                   ? 0
                   : modName.hashCode();
        }


        private String modName;
    }

    /**
     * If the FOCUSED_MODULE_PROPERTY has a value of this object then app
     * level presentation mode is turned off
     */
    public static final PresentationModeState PRESENTATION_OFF = new PresentationModeState("");

    ////////////////////////////////////////////////////////////////////////////

    public PresentationProtocol()
    {
        // The default value is the encoded off state, so a group whose property was never set
        // decodes as "not presenting".
        defineProperty(FOCUSED_MODULE_PROPERTY, (byte) 2,
            PRESENTATION_OFF.encode());
    }
}
