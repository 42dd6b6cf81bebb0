package calrobex.server;

/**
 * Marker is a marker class for calrobex.server package.
 */
class Marker {
}
