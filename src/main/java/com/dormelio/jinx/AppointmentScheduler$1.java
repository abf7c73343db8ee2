/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dormelio.jinx;

class AppointmentScheduler$1 {
}
