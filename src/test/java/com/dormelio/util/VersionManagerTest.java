package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class VersionManagerTest
{
    private static Properties component(String name, String version)
    {
        Properties props = new Properties();
        props.setProperty("Component.name", name);
        props.setProperty("Component.version", version);
        return props;
    }

    @Test
    public void registersProductFromVersionPropertiesAndItsComponents()
    {
        VersionManager vm = new VersionManager();
        vm.registerProduct(VersionManagerTest.class);
        vm.registerComponent(component("Chat", "10.4"));

        assertEquals("Test Classroom", vm.getProductName());
        assertEquals(10, vm.getProductMajorVersion());
        // A component of a later minor version raises the product's.
        assertEquals("10.4", vm.getProductVer());
        assertEquals("10.4", vm.getVersionString("Chat"));
    }

    @Test
    public void rejectsAComponentOfAnotherMajorVersionAndASecondProduct()
    {
        VersionManager vm = new VersionManager();
        vm.registerProduct(VersionManagerTest.class);

        try
        {
            vm.registerComponent(component("Whiteboard", "9.0"));
            fail("registered a component of another major version");
        }
        catch (IllegalArgumentException expected)
        {
        }

        try
        {
            vm.registerProduct(VersionManagerTest.class);
            fail("registered a second product");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
