/*
 * Pairs a copied KoloMedia with its DownloadInfo; writeToParcel is inherited and does not write
 * downloadInfo.
 */
package org.elretia.kololibrary.configuration;

import com.gartatix.common.download.DownloadInfo;

public class KoloMediaAndDownloadInfo extends KoloMedia
{
    public DownloadInfo downloadInfo;

    public KoloMediaAndDownloadInfo(KoloMedia media, DownloadInfo info)
    {
        super(media);
        downloadInfo = info;
    }
}
