/*
 * Integration test in the example template whose only step logs one message through an SLF4J
 * logger.
 */
package org.mule.templates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessLogicIT {

    private static final Logger LOGGER = LoggerFactory.getLogger(BusinessLogicIT.class);

    public void testMainFlow() {
        LOGGER.info("Broadcasting accounts");
    }
}
