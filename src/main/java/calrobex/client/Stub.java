package calrobex.client;

/**
 * Stub is a marker class for calrobex.client package.
 */
class Stub {
}
