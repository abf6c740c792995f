/*
 * Orders social links by label via compareValues; equal labels compare as zero.
 */
package rw.lyrica.music.ui.screens

import rw.lyrica.music.data.model.SocialLink

class SocialLinkLabelComparator : Comparator<SocialLink> {
    override fun compare(a: SocialLink, b: SocialLink): Int = compareValues(a.label, b.label)
}
