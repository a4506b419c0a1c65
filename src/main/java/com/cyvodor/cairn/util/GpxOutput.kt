/*
 * Builds a GPX 1.0 track document as one string. toGPX writes the XML header and the escaped name,
 * then one trkseg per leg returned by the source's asCairnPoints. Each point in a leg becomes a
 * trkpt with lat/lon and optional elevation and time.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.CairnPoint

class GpxOutput {
    companion object {
        private fun addLegToGpx(sb: StringBuilder, points: List<CairnPoint>) {
            sb.append("  <trkseg>\n")

            points.forEach {
                // Coordinates come from lt and lg; the time element is written only when ra is
                // non-null, but its text comes from gpxDate.
                sb.append("    <trkpt lat=\"${it.lt}\" lon=\"${it.lg}\">")
                if (it.elev != null) {
                    sb.append("      <ele>${it.elev}</ele>")
                }
                if (it.ra != null) {
                    sb.append("      <time>${it.gpxDate}</time>")
                }
                sb.append("    </trkpt>")
            }

            sb.append("  </trkseg>\n")
        }

        /**
         * Copies text character by character, replacing <, > and & with entities; a null text
         * appends the literal word null.
         */
        private fun _escape(sb: StringBuilder, text: String?) {
            text?.let {
                for (i in 0..text.length - 1) {
                    val c: Char = text[i]
                    if (c == '<') {
                        sb.append("&lt;")
                    } else if (c == '>') {
                        sb.append("&gt;")
                    } else if (c == '&') {
                        sb.append("&amp;")
                    } else {
                        sb.append(c)
                    }
                }
            } ?: sb.append("null")
        }

        private fun escape(text: String): String {
            val sb = StringBuilder()
            _escape(sb, text)
            return sb.toString()
        }

        fun toGPX(name: String, source: TripPointSource): String {
            val sb = StringBuilder()
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n")
                .append("<gpx creator=\"Ridgeline Tracker\" version=\"1.0\">\n")
                .append("<name>${escape(name)}</name>\n")
                .append("<trk><name>${escape(name)}</name>\n")

            // Each inner list becomes its own trkseg, in the order the source returns them.
            source.asCairnPoints().forEach {
                addLegToGpx(sb, it)
            }

            sb.append("</trk></gpx>\n")
            return sb.toString()
        }
    }
}
