<?xml version="1.0" encoding="UTF-8"?>
<!-- The queue page after an add: the queued title whose id is movieId, with its queue id. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="movieId"/>
  <xsl:template match="/">
    <queue>
      <xsl:for-each select="//table[@id='queue']/tr[substring-after(.//a[@class='title']/@href, 'movieDetails/') = $movieId]">
        <movieItem>
          <id><xsl:value-of select="$movieId"/></id>
          <title><xsl:value-of select="normalize-space(.//a[@class='title'])"/></title>
          <queueId><xsl:value-of select=".//input[@name='deleteItemId']/@value"/></queueId>
          <mpaa><xsl:value-of select="td[@class='mpaa']"/></mpaa>
          <rating><xsl:value-of select="round(.//span[@class='stars'])"/></rating>
        </movieItem>
      </xsl:for-each>
    </queue>
  </xsl:template>
</xsl:stylesheet>
