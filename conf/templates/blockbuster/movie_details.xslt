<?xml version="1.0" encoding="UTF-8"?>
<!-- A title's page: the id from its add-to-queue link, the facts from its info table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <movie>
      <xsl:for-each select="//a[@class='addToQueue']">
        <movieItem>
          <id><xsl:value-of select="substring-after(@href, 'titleId=')"/></id>
          <title><xsl:value-of select="normalize-space(//h1)"/></title>
          <summary><xsl:value-of select="normalize-space(//p[@class='summary'])"/></summary>
          <xsl:for-each select="//table[@class='info']">
            <actors><xsl:value-of select=".//td[@class='cast']"/></actors>
            <directors><xsl:value-of select=".//td[@class='directors']"/></directors>
            <releaseYear><xsl:value-of select=".//td[@class='year']"/></releaseYear>
            <mpaa><xsl:value-of select=".//td[@class='mpaa']"/></mpaa>
            <runTime><xsl:value-of select=".//td[@class='runtime']"/></runTime>
            <genres><xsl:value-of select=".//td[@class='genres']"/></genres>
            <rating><xsl:value-of select="round(.//span[@class='stars'])"/></rating>
            <xsl:for-each select=".//td[@class='myRating']">
              <myRating><xsl:value-of select="."/></myRating>
            </xsl:for-each>
          </xsl:for-each>
          <xsl:for-each select="//a[@class='trailer']">
            <videoPreviewUrl><xsl:value-of select="@href"/></videoPreviewUrl>
          </xsl:for-each>
        </movieItem>
      </xsl:for-each>
    </movie>
  </xsl:template>
</xsl:stylesheet>
