<?xml version="1.0" encoding="UTF-8"?>
<!-- The queue page: the queued titles in order, then the titles shipped with their dates. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <!-- http://www.blockbuster.com/catalog/movieDetails/194142 gives 194142 -->
  <xsl:template name="title">
    <id><xsl:value-of select="substring-after(.//a[@class='title']/@href, 'movieDetails/')"/></id>
    <title><xsl:value-of select="normalize-space(.//a[@class='title'])"/></title>
  </xsl:template>
  <xsl:template match="/">
    <lists>
      <queue>
        <xsl:for-each select="//table[@id='queue']/tr">
          <movieItem>
            <xsl:call-template name="title"/>
            <queueId><xsl:value-of select=".//input[@name='deleteItemId']/@value"/></queueId>
            <mpaa><xsl:value-of select="td[@class='mpaa']"/></mpaa>
            <rating><xsl:value-of select="round(.//span[@class='stars'])"/></rating>
          </movieItem>
        </xsl:for-each>
      </queue>
      <shipped>
        <xsl:for-each select="//table[@id='shipped']/tr">
          <movieItem>
            <xsl:call-template name="title"/>
            <shippedDate><xsl:value-of select="td[@class='shipped']"/></shippedDate>
          </movieItem>
        </xsl:for-each>
      </shipped>
    </lists>
  </xsl:template>
</xsl:stylesheet>
